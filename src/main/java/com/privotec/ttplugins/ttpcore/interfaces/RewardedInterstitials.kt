package com.privotec.ttplugins.ttpcore.interfaces

/**
 * The rewarded interstitials service, as the game finds it in the service map.
 */
interface RewardedInterstitials {
  fun isReady(force: Boolean?): Boolean

  fun show(location: String?, force: Boolean?): Boolean

  fun popupShown()

  fun popupCancelled()
}
