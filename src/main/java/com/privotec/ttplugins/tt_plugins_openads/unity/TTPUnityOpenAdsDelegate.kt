/*
 * Maps each open-ads callback to its own Unity method name and sends it through the injected
 * messenger; the native delegate puts the same names after its action prefix. onClosed sends
 * ilrdData as JSON text, or an empty message when it is null. closeLoadingScreen sends true or
 * false, and the other calls send an empty message.
 */
package com.privotec.ttplugins.tt_plugins_openads.unity

import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Passes each callback to the Unity side as one message to a method of its own.
 */
class TTPUnityOpenAdsDelegate(private val mMessenger: TTPUnityMessenger) : TTPOpenAdsDelegate {
  override fun onLoaded() {
    mMessenger.unitySendMessage("OnOpenAdsLoaded", "")
  }

  override fun onClosed(ilrdData: JSONObject?) {
    mMessenger.unitySendMessage("OnOpenAdsClosed", ilrdData?.toString() ?: "")
  }

  override fun closeLoadingScreen(result: Boolean) {
    mMessenger.unitySendMessage("OnOpenAdsCloseLoadingScreen", result.toString())
  }

  override fun onShown() {
    mMessenger.unitySendMessage("OnOpenAdsShown", "")
  }

  override fun showLoadingScreen() {
    mMessenger.unitySendMessage("OnOpenAdsShowLoadingScreen", "")
  }

  override fun onShowFailed() {
    mMessenger.unitySendMessage("OnOpenAdsShowFailed", "")
  }
}
