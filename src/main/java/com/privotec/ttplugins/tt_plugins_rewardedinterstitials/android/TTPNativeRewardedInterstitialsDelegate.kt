package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android

import android.app.Activity
import android.content.Intent
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

/**
 * For a game without Unity: each callback is a broadcast kept inside the app, its action
 * ACTION_PREFIX and the name of the Unity method, its message in EXTRA_MESSAGE.
 */
class TTPNativeRewardedInterstitialsDelegate(activity: Activity) :
    TTPRewardedInterstitialsDelegate by TTPUnityRewardedInterstitialsDelegate(
        TTPUnityMessenger { method, message ->
            activity.sendBroadcast(
                Intent(ACTION_PREFIX + method).setPackage(activity.packageName).putExtra(EXTRA_MESSAGE, message))
        }) {
    companion object {
        const val ACTION_PREFIX = "com.privotec.ttplugins.action."
        const val EXTRA_MESSAGE = "message"
    }
}
