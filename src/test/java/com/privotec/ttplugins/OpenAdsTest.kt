/*
 * Runs the app-open ad service through launches, lifecycle moves, connectivity, remote config,
 * purchases and consent. Each test checks the callbacks sent, the fakes' call log, analytics
 * events and the caching state. Values saved in TTPLocalStorage are written before launch so they
 * are in place when the service starts.
 */
package com.privotec.ttplugins

import android.app.Activity
import com.privotec.ttplugins.tt_plugins_openads.CachingAdStatus
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class OpenAdsTest : AdsTestBase() {
  /**
   * These are the two callbacks that end every shown ad; the close names admob because the stubbed
   * SDK serves every valid load through AdMob's adapter.
   */
  private val shownAndClosed = listOf("OnOpenAdsShown:", """OnOpenAdsClosed:{"network":"admob"}""")
  private val storage get() = TTPLocalStorage(app)

  @Test
  fun coldStartShowsAdBehindLoadingScreenThenCachesTheNext() {
    launch(*BASIC)
    settle()
    // The order must match exactly: the loading screen opens, closes once the ad is ready, and
    // only then is the ad shown.
    assertEquals(listOf("OnOpenAdsShowLoadingScreen:", "OnOpenAdsCloseLoadingScreen:true") + shownAndClosed, callbacks())
    assertEquals(listOf("onShow TTP_LOADING_SCREEN", "PAUSE", "onClose TTP_LOADING_SCREEN", "RESUME",
      "onShow TTP_OPENADS", "PAUSE", "reportAdView appopen", "onClose TTP_OPENADS", "RESUME"), fakes.calls)
    assertEquals(CachingAdStatus.Cached, open.mStatus)
    // There are two requests: one for the ad shown at cold start and one for the next ad, cached
    // after the close, which leaves the status at Cached.
    assertEquals(2, events("adRequest").size)
    assertTrue(events("adLoadedInfo")[0].params!!.has("com.google.ads.mediation.admob.AdMobAdapter"))
  }

  @Test
  fun returnFromBackgroundShowsCachedAdButPlainResumeDoesNot() {
    launch(*BASIC)
    settle()
    clearCallbacks()
    // A pause and resume without a stop must show nothing; only the full stop and start below
    // counts as a return from the background.
    controller.pause().resume()
    settle()
    assertEquals(emptyList<String>(), callbacks())
    controller.pause().stop().start().resume()
    settle()
    assertEquals(shownAndClosed, callbacks())
  }

  /**
   * This is a shared check: the start ends with a bare close that has no network and exactly one
   * willNotShow event; any extra classes handed in are launched too.
   */
  private fun assertWillNotShow(vararg handIn: Class<*>) {
    launch(*BASIC, *handIn)
    settle()
    assertEquals(listOf("OnOpenAdsClosed:"), callbacks())
    assertEquals(1, events("openAdsWillNotShow").size)
  }

  @Test
  fun offlineStartWillNotShow() {
    setOnline(false, broadcast = false)
    assertWillNotShow()
  }

  @Test
  fun popupManagerRefusalWillNotShow() {
    fakes.popupAllows = false
    assertWillNotShow()
  }

  @Test
  fun savedDisableFlagWillNotShow() {
    storage.setString("openAdsCachedKey", OPEN_KEY)
    storage.setBoolean("TTPOpenAdsDisableAllAds", true)
    assertWillNotShow()
  }

  @Test
  fun noAdsPurchaseNeitherShowsNorCaches() {
    fakes.noAds = true
    assertWillNotShow(Billing::class.java)
    setOnline(true)
    // Nothing is cached even after going online, so a purchase blocks caching as well as showing.
    assertEquals(CachingAdStatus.NotCached, open.mStatus)
  }

  @Test
  fun loadFailureClosesLoadingScreenAndRetriesOnlyInForeground() {
    // bad-id does not match ca-app-pub-DIGITS/DIGITS, so every stubbed load fails; pausing before
    // settling makes the failure land in the background, where no retry timer is set.
    launch(*BASIC, config = config(openKey = "bad-id"))
    controller.pause()
    settle()
    assertEquals(listOf("OnOpenAdsShowLoadingScreen:", "OnOpenAdsCloseLoadingScreen:true"), callbacks())
    assertNull(open.mTimerCaching)
    controller.resume()
    setOnline(true)
    // There are two not-ready reports in all, the start's and one after resuming and coming
    // online, and with the app in the foreground the retry timer is now set.
    assertEquals(2, events("adIsReady").count { !it.params!!.getBoolean("isReady") })
    assertNotNull(open.mTimerCaching)
  }

  @Test
  fun remoteKeyIsSavedForTheNextStartAndBlankOrDisableUndoIt() {
    launch(*BASIC, RemoteConfig::class.java)
    settle()
    // The service listens for exactly these two keys, and with RemoteConfig present nothing is
    // cached until a key arrives.
    assertEquals(setOf("appOpenAdMobKey", "disableAds"), fakes.remoteListeners[open])
    assertEquals(CachingAdStatus.NotCached, open.mStatus)
    remote(open, JSONObject().put("appOpenAdMobKey", "ca-app-pub-100/9"))
    settle()
    assertEquals("ca-app-pub-100/9", storage.getString("openAdsCachedKey"))
    assertEquals(CachingAdStatus.Cached, open.mStatus)

    // A second activity and service manager, sharing only the fake remote config, act as the next
    // app start: it must pick up the saved key and begin caching at once.
    val next = Robolectric.buildActivity(Activity::class.java).create()
    val nextMap = TTPServiceManager.ServiceMap().apply { put(RemoteConfig::class.java, fakes) }
    val nextOpen = TTPServiceManager(next.get(), config(), nextMap).getService(OpenAds::class.java) as TTPOpenAdsImpl
    next.start()
    assertEquals("ca-app-pub-100/9", nextOpen.mKey)
    assertEquals(CachingAdStatus.Caching, nextOpen.mStatus)
    nextOpen.stopShowingLoadingScreen()

    // A blank key removes the saved key; "disable" turns the service off and a valid key turns it
    // on again, while disableAds also saves the flag that the next start reads.
    remote(open, JSONObject().put("appOpenAdMobKey", " "))
    assertNull(storage.getString("openAdsCachedKey"))
    clearCallbacks()
    remote(open, JSONObject().put("appOpenAdMobKey", "disable"))
    assertFalse(open.field("mEnabled"))
    remote(open, JSONObject().put("appOpenAdMobKey", OPEN_KEY))
    assertTrue(open.field("mEnabled"))
    remote(open, JSONObject().put("disableAds", true))
    assertFalse(open.field("mEnabled"))
    assertTrue(storage.getBoolean("TTPOpenAdsDisableAllAds", false))
    assertEquals(List(2) { "OnOpenAdsClosed:" }, callbacks())
  }

  @Test
  fun savedConsentLetsCachingGoWhileConsentIsUnknown() {
    // Consent is unknown at launch, but a PA consent saved earlier lets the ad load and show
    // anyway.
    fakes.consentType = ConsentType.UNKNOWN
    storage.setString("openAdsCachedConsent", "PA")
    launch(*BASIC, PrivacySettings::class.java, TTIDProvider::class.java)
    settle()
    assertTrue(callbacks().containsAll(shownAndClosed))
  }

  @Test
  fun consentFormClosesTheLoadingScreen() {
    launch(*BASIC, RemoteConfig::class.java, PrivacySettings::class.java, TTIDProvider::class.java)
    settle()
    fakes.formListeners[0].onConsentFormWillBeShown()
    settle()
    assertEquals(listOf("OnOpenAdsShowLoadingScreen:", "OnOpenAdsCloseLoadingScreen:true"), callbacks())
  }
}
