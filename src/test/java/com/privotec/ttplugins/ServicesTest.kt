/*
 * Checks what the app-open and rewarded services share. That covers config keys and test devices,
 * versions, revenue reporting from paid events, consent holding back caching, AdMob request
 * extras, the request configuration and Fyber privacy values. It also covers caching driven by
 * connectivity and callbacks routed to the Unity messenger. privacy launches the basic services
 * plus privacy settings and the TTID provider, and consentUpdate tells every TTID listener that
 * consent changed, then settles.
 */
package com.privotec.ttplugins

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What both services do alike. */
class ServicesTest : AdsTestBase() {
  private val privacy = arrayOf<Class<*>>(*BASIC, PrivacySettings::class.java, TTIDProvider::class.java)

  private fun consentUpdate() {
    fakes.ttidListeners.forEach { it.onConsentUpdate() }
    settle()
  }

  @Test
  fun startReadsKeysAndTestDevicesFromTheConfig() {
    launch(*BASIC)
    assertEquals(OPEN_KEY, open.mKey)
    assertEquals(REWARDED_KEY, rewarded.field("mKey"))
    assertEquals(listOf("DEVICE-1"), open.field<List<String>>("mTestDevices"))
    assertEquals(listOf("DEVICE-1"), rewarded.field<List<String>>("mTestDevices"))
  }

  @Test
  fun serviceVersionsComeFromTheBuild() {
    launch()
    assertEquals("2.8.0", open.serviceVersion)
    assertEquals("3.3.0", rewarded.serviceVersion)
  }

  @Test
  fun paidEventReportsRevenueForBothAdTypes() {
    launch(*BASIC)
    setOnline(true)
    rewarded.show("shop", false)
    settle()
    // Each pair maps the analytics adType to the ad_format used in that type's impression event
    // and its fake ad-view report.
    for ((adType, format) in listOf("APP_OPEN" to "appopen", "REWARDED_INTERSTITIAL" to "rewardedinter")) {
      val shows = events("adShow").filter { it.params!!.getString("adType") == adType }
      // Each type has two adShow events, with targets 4 and 2, and only the first carries the
      // network.
      assertEquals(listOf(4L, 2L), shows.map { it.targets })
      assertEquals(listOf("admob", null), shows.map { it.params!!.opt("network") })
      for (show in shows) {
        // The stub's paid event is 12000 micros; 12000 / 1,000,000 gives 0.012, reported with
        // ESTIMATED precision.
        assertEquals(0.012, show.params!!.getDouble("ilrd_publisher_revenue"), 1e-9)
        assertEquals("ESTIMATED", show.params.getString("ilrd_precision"))
      }
      val impression = events("custom_ad_impression").single { it.params!!.getString("ad_format") == format }
      assertEquals(0.012, impression.params!!.getDouble("value"), 1e-9)
      assertEquals("admob", impression.params.getString("ad_source"))
      assertTrue(fakes.calls.contains("reportAdView $format"))
    }
  }

  @Test
  fun unknownConsentHoldsCachingBackUntilConsentUpdate() {
    fakes.consentType = ConsentType.UNKNOWN
    launch(*privacy)
    setOnline(true)
    // No ad is requested while consent is unknown, even when online.
    assertEquals(emptyList<Any>(), events("adRequest"))
    fakes.consentType = ConsentType.UA
    // Telling only the app-open service that consent is UA already sets the under-age tag to 1 in
    // the shared request configuration.
    open.onConsentUpdate()
    assertEquals(1, MobileAds.getRequestConfiguration().tagForUnderAgeOfConsent)
    consentUpdate()
    // The consent that let caching go ahead is saved, which is what a later start relies on while
    // consent is still unknown.
    assertEquals("UA", TTPLocalStorage(app).getString("openAdsCachedConsent"))
    assertEquals(listOf("APP_OPEN", "REWARDED_INTERSTITIAL"), events("adRequest").map { it.params!!.getString("adType") }.distinct().sorted())
    assertTrue(callbacks().containsAll(listOf("OnOpenAdsShown:", "OnRewardedInterstitialsReady:")))
  }

  @Test
  fun consentSetsRequestExtrasAndTheRequestConfiguration() {
    fakes.consentType = ConsentType.UA
    fakes.audience = AudienceMode.CHILDREN
    launch(*privacy)
    // The CHILDREN audience sets the child-directed tag, UA consent sets the under-age tag, and
    // the config's test device is carried into the configuration.
    val configuration = MobileAds.getRequestConfiguration()
    assertEquals(1, configuration.tagForChildDirectedTreatment)
    assertEquals(1, configuration.tagForUnderAgeOfConsent)
    assertEquals(listOf("DEVICE-1"), configuration.testDeviceIds)
    fun extras() = listOf(open, rewarded).map {
      (it.call("addExtrasToRequest") as AdRequest).getNetworkExtrasBundle(AdMobAdapter::class.java)?.toString()
    }
    // Under UA both services add npa=1 for AdMob; with CCPA and do-not-sell they add rdp=1
    // instead; under PA they add no AdMob extras at all.
    assertEquals(List(2) { "Bundle[{npa=1}]" }, extras())
    fakes.ccpa = true
    fakes.doNotSell = true
    assertEquals(List(2) { "Bundle[{rdp=1}]" }, extras())
    fakes.doNotSell = false
    fakes.ccpa = false
    fakes.consentType = ConsentType.PA
    assertEquals(listOf(null, null), extras())
  }

  @Test
  fun rewardedForwardsGdprOrCcpaConsentToFyber() {
    launch(*privacy)
    settle()
    // With the fakes' default consent, GDPR consent is granted; NE clears it, and NPA with CCPA
    // sets the US privacy string to 1YYN.
    assertEquals(true, InneractiveAdManager.getGdprConsent())
    fakes.consentType = ConsentType.NE
    consentUpdate()
    assertNull(InneractiveAdManager.getGdprConsent())
    fakes.consentType = ConsentType.NPA
    fakes.ccpa = true
    consentUpdate()
    assertEquals("1YYN", InneractiveAdManager.getUSPrivacyString())
  }

  @Test
  fun connectivityStartsCachingAndItsLossMakesRewardedNotReady() {
    setOnline(false, broadcast = false)
    launch(*BASIC)
    settle()
    assertEquals(emptyList<Any>(), events("adRequest"))
    // Coming online twice reports Ready twice but makes only one request per service; losing the
    // connection makes rewarded not ready.
    setOnline(true)
    setOnline(true)
    setOnline(false)
    assertEquals(listOf("OnRewardedInterstitialsReady:", "OnRewardedInterstitialsReady:", "OnRewardedInterstitialsNotReady:"),
      callbacks().filter { it.startsWith("OnRewarded") })
    assertEquals(listOf("APP_OPEN", "REWARDED_INTERSTITIAL"), events("adRequest").map { it.params!!.getString("adType") })
  }

  @Test
  fun unityMessengerGetsTheCallbacksInsteadOfBroadcasts() {
    // When the Unity messenger is present, callbacks go to the fakes' call log and the broadcast
    // list that callbacks() reads stays empty.
    launch(*BASIC, TTPUnityMessenger::class.java)
    setOnline(true)
    assertEquals(emptyList<String>(), callbacks())
    assertTrue(fakes.calls.containsAll(listOf("OnOpenAdsShown:", """OnOpenAdsClosed:{"network":"admob"}""",
      "OnRewardedInterstitialsReady:")))
  }
}
