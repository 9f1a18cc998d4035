package com.privotec.ttplugins.tt_plugins_openads

import org.json.JSONObject

/**
 * What the app-open ads service tells the game and itself.
 */
interface TTPOpenAdsDelegate {
  fun onLoaded()

  fun onClosed(ilrdData: JSONObject?)

  fun closeLoadingScreen(result: Boolean)

  fun onShown()

  fun showLoadingScreen()

  fun onShowFailed()
}
