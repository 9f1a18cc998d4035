/*
 * Shared fixtures for testing the ad services under Robolectric. Fakes implements every host-side
 * interface in one object: it records calls as strings and analytics as Event objects, and it
 * exposes switches for consent, audience, CCPA, no-ads and popups. launch puts Fakes into the
 * service map under only the chosen types before building TTPServiceManager. Each test first
 * resets the shared initializer singleton and the SDK privacy settings, and afterwards cancels any
 * Timer fields of both services. Further helpers drive network state, run the main looper, read
 * back broadcast callbacks and answer a service's remote-config request.
 */
package com.privotec.ttplugins

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAdProviderInitializer
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.time.Duration
import java.util.Timer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The keys config puts into the two sections unless a test passes others.
 */
const val OPEN_KEY = "ca-app-pub-100/1"
const val REWARDED_KEY = "ca-app-pub-100/2"
/**
 * The rewarded delegate's prefix holds the same text, so this one prefix matches callbacks from
 * both services.
 */
const val PREFIX = TTPNativeOpenAdsDelegate.ACTION_PREFIX

/**
 * Builds a new object on each call, so a test can change one section's key and leave the other at
 * its default.
 */
fun config(openKey: String = OPEN_KEY, rewardedKey: String = REWARDED_KEY): JSONObject = JSONObject()
  .put("testDevices", JSONArray().put("DEVICE-1"))
  .put("openads", JSONObject().put("appOpenAdMobKey", openKey))
  .put("rewardedInterstitials", JSONObject().put("rewardedInterAdMobKey", rewardedKey))

/**
 * One analytics call as Fakes records it. endLogEvent calls are stored with targets 0, the name
 * prefixed by end, and timed false.
 */
class Event(val targets: Long, val name: String, val params: JSONObject?, val timed: Boolean)

/** The services that the program loading the plug-ins hands in, faked in one object. */
class Fakes : Analytics, AppsFlyer, Billing, PopupMgr, PopupNotifier, PrivacySettings, TTIDProvider,
  RemoteConfig, TTPUnityMessenger {
  // Host calls in order, each as a short string: onShow TTP_OPENADS, PAUSE or RESUME, reportAdView
  // plus the ad type, or Unity messages as method:message, for example OnOpenAdsClosed: with an
  // empty message.
  val calls = mutableListOf<String>()
  // Every logEvent call in order; the five-argument overload drops the ttpInternal flag.
  val events = mutableListOf<Event>()
  // Switches a test flips to change what the privacy, billing and popup fakes answer.
  // getConsentStr returns the constant's name, so ConsentType.fromString reads it back to the same
  // constant.
  var consentType = ConsentType.PA
  var audience = AudienceMode.NON_CHILDREN
  var ccpa = false
  var doNotSell = false
  var noAds = false
  var popupAllows = true
  val ttidListeners = mutableListOf<TTIDProvider.Listener>()
  val formListeners = mutableListOf<PrivacySettings.ConsentFormListener>()
  // Keyed by listener, so a second registration from the same listener replaces its parameter set.
  val remoteListeners = mutableMapOf<RemoteConfig.Listener, Set<String>>()
  val noAdsListeners = mutableListOf<TTPNoAdsItemPurchased>()

  override fun logEvent(targets: Long, name: String, params: JSONObject?, timed: Boolean) {
    events += Event(targets, name, params, timed)
  }
  // Forwards to the four-argument form, so both overloads end up in events.
  override fun logEvent(targets: Long, name: String, params: JSONObject?, timed: Boolean, ttpInternal: Boolean) =
    logEvent(targets, name, params, timed)
  override fun endLogEvent(name: String, params: JSONObject?) { events += Event(0, "end $name", params, false) }
  override fun reportAdView(revenue: Float, currency: String, adType: String) { calls += "reportAdView $adType" }
  override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) { noAdsListeners += listener }
  override fun isNoAdsItemPurchased() = noAds
  override fun shouldShow(source: TTPsourceType) = popupAllows
  override fun onShow(source: TTPsourceType) { calls += "onShow $source" }
  override fun onClose(source: TTPsourceType) { calls += "onClose $source" }
  override fun onShowFailed(source: TTPsourceType) { calls += "onShowFailed $source" }
  override fun onRequestShow(source: TTPsourceType) { calls += "onRequestShow $source" }
  override fun requestPopupAction(action: PopupNotifier.Action, sender: String) { calls += "$action" }
  override fun getConsent() = consentType
  override fun getConsentStr() = consentType.name
  override fun getAudienceMode() = audience
  override fun isCcpaJurisdiction() = ccpa
  override fun isCcpaDoNotSellMode() = doNotSell
  override fun getVersion() = "2"
  override fun addConsentFormListener(listener: PrivacySettings.ConsentFormListener) { formListeners += listener }
  override fun registerToTTID(listener: TTIDProvider.Listener) { ttidListeners += listener }
  // Remote config always reports itself enabled.
  override fun isEnabled() = true
  override fun addListener(listener: RemoteConfig.Listener, parameters: Set<String>) { remoteListeners[listener] = parameters }
  override fun unitySendMessage(method: String, message: String) { calls += "$method:$message" }
}

/**
 * The host types most tests hand in. Billing, PrivacySettings, TTIDProvider, RemoteConfig and
 * TTPUnityMessenger stay out of the map unless a test lists them, so getService returns null for
 * those.
 */
val BASIC = arrayOf<Class<*>>(Analytics::class.java, AppsFlyer::class.java, PopupMgr::class.java,
  PopupNotifier::class.java)

/**
 * Reads a field declared on this object's own class, private ones included, and casts it
 * unchecked; getDeclaredField does not find inherited fields.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

/**
 * Invokes a no-argument method declared on this object's own class, private ones included, and
 * returns its result.
 */
fun Any.call(name: String): Any? = javaClass.getDeclaredMethod(name).let { it.isAccessible = true; it.invoke(this) }

/** Starts the services as a game does, with the given fakes handed in through the service map. */
@RunWith(RobolectricTestRunner::class)
abstract class AdsTestBase {
  /**
   * JUnit builds a new test instance for each test method, so each test gets fresh fakes and a
   * fresh map.
   */
  val fakes = Fakes()
  lateinit var controller: ActivityController<Activity>
  lateinit var manager: TTPServiceManager
  val map = TTPServiceManager.ServiceMap()
  val app get() = RuntimeEnvironment.getApplication()
  /**
   * Valid only after launch, since manager is lateinit.
   */
  val open get() = manager.getService(OpenAds::class.java) as TTPOpenAdsImpl
  val rewarded get() = manager.getService(RewardedInterstitials::class.java) as TTPRewardedInterstitialsImpl

  @Before
  fun resetSdks() {
    // Clears the static singleton so each test gets a fresh initializer. Otherwise mEnded left
    // over from an earlier test would make performOnce call endCallback at once, without any
    // initCallback.
    TTPAdProviderInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // These SDK settings are process-wide static state, so a value set in one test would otherwise
    // carry into the next.
    MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
    InneractiveAdManager.clearGdprConsentData()
    InneractiveAdManager.setUSPrivacyString(null)
  }

  @After
  fun cancelTimers() {
    // A test that never calls launch has no manager, and the open and rewarded getters would fail.
    if (!::manager.isInitialized) return
    // Cancels each field declared exactly as Timer in either service, so timer threads from one
    // test do not keep running; a field that is still null is skipped.
    for (service in listOf(open, rewarded)) for (f in service.javaClass.declaredFields) if (f.type == Timer::class.java) {
      f.isAccessible = true
      (f.get(service) as Timer?)?.cancel()
    }
  }

  fun launch(vararg handIn: Class<*>, config: JSONObject = config()): TTPServiceManager {
    // create() alone runs onCreate without start. The lifecycle manager, registered in the
    // TTPServiceManager constructor, is therefore already listening when start() runs and sees it
    // as the cold start.
    controller = Robolectric.buildActivity(Activity::class.java).create()
    @Suppress("UNCHECKED_CAST")
    for (type in handIn) map.put(type as Class<Any>, fakes)
    // The map is filled before the constructor runs, so the core objects and services it builds
    // can find the fakes.
    manager = TTPServiceManager(controller.get(), config, map)
    // Cold start: listeners get onStart, then onResume with RESUME, since no return from the
    // background is pending.
    controller.start().resume()
    return manager
  }

  /** Runs posted callbacks, those posted from other threads too, advancing the clock by ms each round. */
  fun settle(ms: Long = 0) {
    // Each of three rounds advances the main looper clock by ms, runs what is due, then sleeps 50
    // ms in real time so that other threads can post back. With ms = 1000 the clock moves 3
    // seconds in all, and the final idle runs whatever was posted during the last sleep.
    repeat(3) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
      Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun setOnline(online: Boolean, broadcast: Boolean = true) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // A null active network makes TTPUtils.isNetworkAvailable report offline; online means a
    // connected Wi-Fi network.
    shadowOf(cm).setActiveNetworkInfo(if (!online) null else
      ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // With broadcast false the state changes but no connectivity receiver is told.
    if (broadcast) app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    settle()
  }

  /** The callbacks broadcast to the game so far, as "name:message". */
  fun callbacks() = shadowOf(app).broadcastIntents.filter { it.action!!.startsWith(PREFIX) }
    .map { it.action!!.removePrefix(PREFIX) + ":" + it.getStringExtra(TTPNativeOpenAdsDelegate.EXTRA_MESSAGE) }

  /**
   * Afterwards callbacks() shows only broadcasts sent from this point on.
   */
  fun clearCallbacks() = shadowOf(app).clearBroadcastIntents()

  /** Remote config answering the given service, as registered with it. */
  fun remote(service: Any, params: JSONObject) = fakes.remoteListeners.keys.single { it === service }.onRemoteConfigReady(params)

  /**
   * Matches the exact name, so endLogEvent entries, stored with the end prefix, are not matched by
   * the bare name.
   */
  fun events(name: String) = fakes.events.filter { it.name == name }
}
