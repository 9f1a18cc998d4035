package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import org.json.JSONObject

/**
 * What the rewarded interstitials service tells the game and itself.
 */
interface TTPRewardedInterstitialsDelegate {
    fun adIsReady()

    fun adIsNotReady()

    fun onShown()

    fun onShowFailed()

    fun onClosedWithResult(ilrdData: JSONObject?)
}
