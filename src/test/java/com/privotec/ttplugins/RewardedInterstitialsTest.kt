/*
 * Checks the rewarded interstitial service: its ready state across loads, failures, popup refusals
 * and purchases, the show flow with its reward and recaching, the timed popup event, and remote
 * config changes. Callbacks are filtered to the rewarded ones because the app-open service runs in
 * the same launch.
 */
package com.privotec.ttplugins

import android.os.Looper
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.CachingAdStatus
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class RewardedInterstitialsTest : AdsTestBase() {
  private fun rewardedCallbacks() = callbacks().filter { it.startsWith("OnRewarded") }

  @Test
  fun admobStartsOnceForAllCallersAndLoadedAdMakesItReady() {
    launch(*BASIC)
    // A second instance on the same service map must share the single AdMob initialization, so the
    // log holds one completion line, yet both become ready.
    val second = TTPRewardedInterstitialsImpl(map, config())
    setOnline(true)
    assertEquals(1, ShadowLog.getLogsForTag("TTPRewardedInterImpl")
      .count { it.msg == "initAdmob: AdMob initialization complete" })
    assertEquals(List(2) { "OnRewardedInterstitialsReady:" }, rewardedCallbacks())
    assertTrue(rewarded.isReady(false) && second.isReady(false))
    // Readiness also needs the popup manager's consent, not only a cached ad.
    fakes.popupAllows = false
    assertFalse(rewarded.isReady(false))
  }

  @Test
  fun loadFailureRetriesUntilTheBackgroundAndResumeCachesAgain() {
    launch(*BASIC, config = config(rewardedKey = "bad-id"))
    setOnline(true)
    assertEquals(listOf("OnRewardedInterstitialsNotReady:"), rewardedCallbacks())
    // A failed load in the foreground sets a retry timer; pausing clears it, and resuming starts
    // caching again without waiting for the timer.
    assertNotNull(rewarded.mTimer)
    controller.pause()
    assertNull(rewarded.mTimer)
    controller.resume()
    assertEquals(CachingAdStatus.Caching, rewarded.field("mStatus"))
  }

  @Test
  fun showRewardsThePlayerAndCachesAgainAfterOneSecond() {
    launch(*BASIC)
    setOnline(true)
    clearCallbacks()
    fakes.calls.clear()
    assertTrue(rewarded.show("shop", false))
    // Idling runs the stubbed show, paid event and reward, and then the dismiss that the stub
    // posts separately.
    shadowOf(Looper.getMainLooper()).idle()
    // NotReady comes first because the show uses up the cached ad; shouldReward is true since the
    // stub grants the reward before the close.
    assertEquals(listOf("OnRewardedInterstitialsNotReady:", "OnRewardedInterstitialsShown:",
      """OnRewardedInterstitialsClosed:{"shouldReward":true,"network":"admob"}"""), callbacks())
    assertEquals(listOf("onRequestShow TTP_REWARDED_INTERSTITIAL", "onShow TTP_REWARDED_INTERSTITIAL", "PAUSE",
      "reportAdView rewardedinter", "onClose TTP_REWARDED_INTERSTITIAL", "RESUME"), fakes.calls)
    for (name in listOf("Rewarded Interstitials View", "Rewarded Interstitials Reward Achieved",
        "Rewarded Interstitials Complete View", "adClosed")) {
      assertEquals(name, "shop", events(name).single().params!!.optString("location", "shop"))
    }
    // An immediate second show fails because nothing is cached until the reload one second after
    // the close, after which Ready is the last callback.
    assertFalse(rewarded.show("shop", false))
    settle(1000)
    assertEquals("OnRewardedInterstitialsReady:", callbacks().last())
  }

  @Test
  fun popupIsTimedUntilCancelledOrShown() {
    launch(*BASIC)
    setOnline(true)
    fakes.calls.clear()
    rewarded.popupShown()
    rewarded.popupCancelled()
    assertEquals(listOf("onShow TTP_REWARDED_INTERSTITIAL_POPUP", "PAUSE",
      "onClose TTP_REWARDED_INTERSTITIAL_POPUP", "RESUME"), fakes.calls)
    // popupShown starts a timed event, and each end records cancelled: true after popupCancelled
    // and false when a show follows.
    assertTrue(events("rvInterPopupShown").single().timed)
    rewarded.popupShown()
    rewarded.show("popup", false)
    assertEquals(listOf(true, false), events("end rvInterPopupShown").map { it.params!!.getBoolean("cancelled") })
  }

  @Test
  fun remoteConfigReplacesTheKeyAndDisablesTheService() {
    launch(*BASIC, RemoteConfig::class.java)
    setOnline(true)
    assertEquals(setOf("rewardedInterAdMobKey", "disableAds"), fakes.remoteListeners[rewarded])
    assertEquals(emptyList<String>(), rewardedCallbacks())
    remote(rewarded, JSONObject().put("rewardedInterAdMobKey", "ca-app-pub-100/8"))
    settle()
    assertEquals("ca-app-pub-100/8", rewarded.field("mKey"))
    assertEquals(listOf("OnRewardedInterstitialsReady:"), rewardedCallbacks())
    remote(rewarded, JSONObject().put("disableAds", true))
    assertFalse(rewarded.field("mEnabled"))
    // Clearing disableAds does not re-enable the service while the key itself says disable.
    remote(rewarded, JSONObject().put("disableAds", false).put("rewardedInterAdMobKey", "disable"))
    assertFalse(rewarded.field("mEnabled"))
  }

  @Test
  fun noAdsPurchaseLeavesOnlyForcedShowsReady() {
    fakes.noAds = true
    launch(*BASIC, Billing::class.java)
    setOnline(true)
    // After a no-ads purchase, only a forced show (true) reports ready.
    assertFalse(rewarded.isReady(false))
    assertTrue(rewarded.isReady(true))
  }
}
