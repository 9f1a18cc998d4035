/*
 * Maps each rewarded-interstitial callback to its own Unity method name and sends it through the
 * injected messenger; the native delegate puts the same names after its action prefix.
 * onClosedWithResult sends ilrdData as JSON text, or an empty message when it is null, and the
 * other four calls send an empty message.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity

import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Passes each callback to the Unity side as one message to a method of its own.
 */
class TTPUnityRewardedInterstitialsDelegate(private val mMessenger: TTPUnityMessenger) :
    TTPRewardedInterstitialsDelegate {
    override fun adIsReady() {
        mMessenger.unitySendMessage("OnRewardedInterstitialsReady", "")
    }

    override fun adIsNotReady() {
        mMessenger.unitySendMessage("OnRewardedInterstitialsNotReady", "")
    }

    override fun onShown() {
        mMessenger.unitySendMessage("OnRewardedInterstitialsShown", "")
    }

    override fun onShowFailed() {
        mMessenger.unitySendMessage("OnRewardedInterstitialsShowFailed", "")
    }

    override fun onClosedWithResult(ilrdData: JSONObject?) {
        mMessenger.unitySendMessage("OnRewardedInterstitialsClosed", ilrdData?.toString() ?: "")
    }
}
