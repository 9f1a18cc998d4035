/*
 * Loads and shows Google Mobile Ads app-open ads when the app starts or resumes. Both loading and
 * showing are held back by consent, connectivity, remote config, a no-ads purchase and the popup
 * manager. handleCaching is the one gate into cacheAd. cacheAd loads on the UI thread; on success
 * it stores the ad, marks it Cached and calls showAdIfAvailable, and on failure it schedules a
 * retry after 30 seconds. showAdIfAvailable then shows the cached ad, shows a loading screen with
 * a 10-second timeout, or closes and notifies. Lifecycle callbacks, a connectivity receiver and
 * the consent and remote-config listeners update shared flags and call handleCaching again, and
 * every outcome is sent to mListeners.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import androidx.annotation.Keep

import com.SybeRia.MultiMaze3D.BuildConfig
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the service and also as one of its own TTPOpenAdsDelegate listeners: the delegate
 * overrides near the end turn show, close and loading-screen events into popup-manager and
 * popup-notifier calls.
 */
@Keep
class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :TTPService, OpenAds,
    TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased, TTPOpenAdsDelegate {
  /**
   * Optional; when absent, popupMgrShouldShow allows every show.
   */
  private val mPopupMgr: PopupMgr?
  private val mPopupNotifier: PopupNotifier?
  private val mEcpm: ECPMService?
  internal val mAnalytics: Analytics?
  private val mLocalStorage: TTPLocalStorage
  internal val mAppsFlyer: AppsFlyer?
  private val mSessionMgr: TTPSessionMgr?
  private val mTestDevices: MutableList<String>
  /**
   * Mirrors the no-ads state from Billing; while true, nothing is cached or shown.
   */
  private var mNoAdsPurchased: Boolean
  /**
   * Set in init only when an enabled RemoteConfig exists, and cleared in onRemoteConfigReady;
   * while set, caching proceeds only if a key was cached by an earlier remote config.
   */
  private var mWaitForRemote: Boolean
  /**
   * Collects ILRD fields from paid events until dismissal; dismissAds copies it into the onClosed
   * payload and then replaces it with an empty object.
   */
  private var mIlrdData: JSONObject
  private val mPrivacySettings: PrivacySettings?
  private var mCachedConsentMode: ConsentType
  internal val mAppInfo: TTPAppInfo
  /**
   * Cleared in dismissAds; it can be shown only while isAdAvailable holds.
   */
  internal var mAppOpenAd: AppOpenAd? = null
  internal var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
  /**
   * Every show, close and loading-screen event goes to each entry in insertion order: the external
   * delegate first, then this object.
   */
  private val mListeners: MutableList<TTPOpenAdsDelegate>
  private val externalListener: TTPOpenAdsDelegate
  /**
   * Ad unit id. It comes from the openads config and is overridden by the cached remote key in
   * init and by a non-blank key in onRemoteConfigReady.
   */
  internal var mKey: String? = null
  /**
   * Epoch millis of the last successful load. It stays 0 until then, which makes
   * wasLoadTimeLessThanNHoursAgo return false.
   */
  internal var loadTime: Long
  /**
   * Set in startTimerShowingOpenAds and nulled in stopShowingLoadingScreen, which uses its
   * presence as the guard.
   */
  private var mTimerShowing: Timer? = null
  private var mEnabled = true

  /**
   * True when init found a key stored by an earlier remote config; this lets handleCaching load
   * before the current remote config arrives.
   */
  private var mCachedKeyExists: Boolean

  internal var isShowingAd = false
  /**
   * Refreshed on onStart, onResume and each connectivity broadcast.
   */
  private var mConnected: Boolean = false
  internal var mAdNetwork: String? = null
  /**
   * Set when an ad is dismissed while in background; the next onResume clears it and runs
   * handleCaching once.
   */
  private var mShouldCacheNewAd: Boolean = false
  /**
   * Once true, a newly loaded ad is not auto-shown and showAdIfAvailable closes instead of
   * waiting. It is reset only in onStart and on an APP_START resume.
   */
  internal var mTimeOutPassed: Boolean = false
  /**
   * Holds the retry scheduled after a failed load; the old timer is cancelled first, so at most
   * one retry is pending.
   */
  internal var mTimerCaching: Timer? = null
  /**
   * Moves NotCached -> Caching -> Cached, or back to NotCached on failure or dismissal. Caching
   * makes handleCaching skip new loads, and only Cached counts as available.
   */
  internal var mStatus: CachingAdStatus
  internal var mApplicationInBG: Boolean = false
  /**
   * Remote-config keys this service subscribes to; both are read in onRemoteConfigReady.
   */
  private val mRemoteParametersSet = setOf("appOpenAdMobKey", "disableAds")

  /**
   * Attached to each ad in onAdLoaded.
   */
  val fullScreenContentCallback = object : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
      dismissAds()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
      // Called when fullscreen content failed to show.
      Log.d(this@TTPOpenAdsImpl.javaClass.simpleName,
        "onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + "  code=" + adError)
      TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + " error=" + adError)
      // A failed show takes the same path as a normal dismissal, so the ad is dropped and the next
      // one is cached.
      dismissAds()
    }

    override fun onAdShowedFullScreenContent() {
      Log.d(
        this@TTPOpenAdsImpl.javaClass.simpleName,
        "onAdShowedFullScreenContent"
      )
      TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdShowedFullScreenContent:adNetwork=" + mAdNetwork)
      // Runs before isShowingAd is set. If a loading-screen timer is pending, listeners still get
      // closeLoadingScreen(true) and mTimeOutPassed becomes true, so no later load pops up over
      // this ad.
      stopShowingLoadingScreen()
      isShowingAd = true
      sendUiInteractionEvent("Location Manager Pop Ups - Impression")
      logAnalytics("OpenAds Ad Impression")
      // These two lines only write local logs. With a null AdValue the impression params carry NA
      // for value and currency; the real events are sent from the paid-event handler.
      Log.v(this@TTPOpenAdsImpl.javaClass.simpleName, "local log - adShow , params - " + getAdShowEventParams().toString())
      Log.v(
        this@TTPOpenAdsImpl.javaClass.simpleName,
        "local log - custom_ad_impression params - "
          + createFirebaseAdImpressionEvent(null).toString()
      )
      for (delegate in mListeners) {
        delegate.onShown()
      }
    }
  }


  /**
   * Order matters here: services and flags are read first, then the key (config, then cached
   * remote key), and consent tags are pushed to MobileAds before the first handleCaching call.
   */
  init {
    Log.d(this.javaClass.simpleName, "OpenAds starts.")
    mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    mEnabled = true
    mPopupMgr = serviceMap.getService(PopupMgr::class.java)
    mPopupNotifier = serviceMap.getService(PopupNotifier::class.java)
    mEcpm = serviceMap.getService(ECPMService::class.java)
    mAnalytics = serviceMap.getService(Analytics::class.java)
    mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
    mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    mTestDevices = ArrayList()
    mNoAdsPurchased = false
    mWaitForRemote = false
    mIlrdData = JSONObject()
    mCachedConsentMode = ConsentType.UNKNOWN
    loadTime = 0
    mCachedKeyExists = false
    mListeners = ArrayList();

    // onStart resets the timeout and tries to show. onResume tries to show only on APP_START, but
    // it always runs a cache that was deferred while in background.
    val lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
    lifeCycleMgr.register(object : AppLifeCycleOptionalListener {
      override fun onStart() {
        mAnalytics?.logEvent(4L, "openAdsOnStart", null, false)
        Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onStart")
        mConnected =
          TTPUtils.isNetworkAvailable(mAppInfo.activity)
        mApplicationInBG = false
        mTimeOutPassed = false
        if (!isShowingAd) {
          showAdIfAvailable()
        }
      }

      override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onResume")
        val params = JSONObject()
        params.put("appStart", sessionState == TTPSessionMgr.SessionState.APP_START)
        mAnalytics?.logEvent(4L, "openAdsOnResume", params, false)
        mConnected =
          TTPUtils.isNetworkAvailable(mAppInfo.activity)
        mApplicationInBG = false
        // Runs the cache that dismissAds deferred because the app was in background.
        if (mShouldCacheNewAd) {
          mShouldCacheNewAd = false
          handleCaching("onResume")
        }
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
          mTimeOutPassed = false
          if (!isShowingAd) {
            showAdIfAvailable()
          }
        }
      }

      override fun onPaused() {
        Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onPaused")
        // While backgrounded, handleCaching refuses to load, canShowAd refuses to show, and failed
        // loads schedule no retry.
        mApplicationInBG = true
      }
    })
    val billing = serviceMap.getService(Billing::class.java)
    if (billing != null) {
      billing.registerNoAdsItemPurchasedListener(this)
      mNoAdsPurchased = billing.isNoAdsItemPurchased
    }
    val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
    // mWaitForRemote is set only for an enabled remote config; otherwise caching never waits for
    // it.
    if (remoteConfig != null && remoteConfig.isEnabled) {
      mWaitForRemote = true
      remoteConfig.addListener(this, mRemoteParametersSet)
    }
    mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
    if (mPrivacySettings != null) {
      mCachedConsentMode = mPrivacySettings.consent
      // If PrivacySettings has not decided yet, fall back to the last persisted consent; otherwise
      // persist the current one for the next launch.
      if (mCachedConsentMode == ConsentType.UNKNOWN) {
          val consentStr = mLocalStorage.getString("openAdsCachedConsent")
          if (!TextUtils.isEmpty(consentStr)) {
              mCachedConsentMode = ConsentType.fromString(consentStr)
          }
      }
      else {
          mLocalStorage.setString("openAdsCachedConsent", mCachedConsentMode.toString())
      }
      (mPrivacySettings as TTIDProvider).registerToTTID(this)
      mPrivacySettings.addConsentFormListener(object : PrivacySettings.ConsentFormListener {
        override fun onConsentFormWillBeShown() {
          Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onConsentFormWillBeShown: ")
          // A pending loading screen is closed as soon as a consent form is about to appear.
          stopShowingLoadingScreen()
        }
      })
    }
    val messenger = serviceMap.getService(TTPUnityMessenger::class.java)
    // A Unity messenger selects TTPUnityOpenAdsDelegate; without one, the native delegate bound to
    // the activity is used.
    externalListener =
      if (messenger != null) TTPUnityOpenAdsDelegate(messenger) else TTPNativeOpenAdsDelegate(mAppInfo.activity)

    // The external delegate is added before this object, so it receives each event first.
    mListeners.add(externalListener)
    mListeners.add(this)

    val config = serviceMap.getService(TTPConfiguration::class.java)
    val openAdsConfig = config.getConfiguration("openads")
    // optString returns an empty string when the entry is absent; cacheAd and showAdIfAvailable
    // treat that as no key.
    mKey = openAdsConfig.optString("appOpenAdMobKey")
    val cachedKey = mLocalStorage.getString("openAdsCachedKey")
    // A key cached from an earlier remote config overrides the bundled one, and the cached
    // disableAds flag is applied with it. Without a cached key, mEnabled stays true here.
    if (cachedKey != null) {
      Log.v(this.javaClass.simpleName, "using cached key = $cachedKey")
      mKey = cachedKey
      mCachedKeyExists = true
      val cacheDisableAllAds = mLocalStorage.getBoolean("TTPOpenAdsDisableAllAds", false)
      changeEnabledStatus(cacheDisableAllAds)
    }
    Log.v(this.javaClass.simpleName, "initOpenAdsService:key=$mKey")
    val testDevices = globalConfig?.optJSONArray("testDevices")
    if (testDevices != null) {
      for (i in 0 until testDevices.length()) {
        // Entries that optString returns as null are skipped.
        val di = testDevices.optString(i, null)
        if (di != null) {
          mTestDevices.add(di)
        }
      }
    }
    mStatus = CachingAdStatus.NotCached
    // Connectivity broadcasts refresh mConnected and, when online, try caching again.
    mAppInfo.activity.registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(
        context: Context,
        intent: Intent
      ) {
        mConnected =
          TTPUtils.isNetworkAvailable(mAppInfo.activity)
        Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onConnectivityChanged:: connected - $mConnected")
        if (mConnected) {
          handleCaching("onConnectivityChanged")
        }
      }
    }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    // Child-directed and under-age-of-consent tags are applied to MobileAds globally, here and on
    // each consent update.
    setGlobalConsentFlags()
    // First cache attempt. It does nothing until consent is known, and, with remote config
    // enabled, until a cached key exists.
    handleCaching("init")
  }

  /**
   * Starts the 10,000 ms loading-screen timeout. When it fires on the timer thread,
   * stopShowingLoadingScreen closes the screen and sets mTimeOutPassed, so a later load is kept
   * cached rather than shown.
   */
  private fun startTimerShowingOpenAds() {

    Log.d(this.javaClass.simpleName, "startTimerShowingOpenAds")
    mAnalytics?.logEvent(4L, "openAdsLoadAd", null, true)

    mTimerShowing = Timer()
    mTimerShowing?.schedule(object : TimerTask() {
      override fun run() {
        mAnalytics?.logEvent(4L, "openAdsReachedTimeout", null, false)
        stopShowingLoadingScreen()
      }
    }, 10000)
  }

  /**
   * Does nothing when no timer is pending, so the timeout task, a show, a load failure and the
   * consent form can all call it. With a pending timer it sets mTimeOutPassed and cancels the
   * timer. It tells listeners to close the loading screen only when no ad is on screen.
   */
  internal fun stopShowingLoadingScreen() {
    Log.d(this.javaClass.simpleName, "stopShowingLoadingScreen:")
    if(mTimerShowing == null) {
      return
    }
    mTimeOutPassed = true
    mTimerShowing?.cancel()
    mTimerShowing = null
    if (!isShowingAd) {
      for (delegate in mListeners) {
        delegate.closeLoadingScreen(true)
      }
    }
  }

  /**
   * disableStatus is the disableAds flag. Example: false with key "abc" enables the service; false
   * with key "disable" or an empty key disables it; true always disables it.
   */
  private fun changeEnabledStatus(disableStatus: Boolean) {
    mEnabled = !disableStatus && !mKey.isNullOrEmpty() && mKey != "disable"
    Log.v(this.javaClass.simpleName, "changeEnabledStatus:: $mEnabled")
  }

  /**
   * Revenue comes in micros and is divided by 1,000,000; for example, 25000 becomes 0.025. The
   * network goes into the returned params only with allParams, but it is recorded in mIlrdData on
   * every call for the onClosed payload.
   */
  internal fun createILRDParametersFor(adValue: AdValue, allParams: Boolean): JSONObject {
    val params = JSONObject()
    try {
      if(allParams) params.put("network", mAdNetwork ?: "admob-unknown")
      mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
      params.put("ilrd_publisher_revenue", adValue.valueMicros / 1000000.0)
      params.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.precisionType))
    } catch (e: JSONException) {
      Log.e(this.javaClass.simpleName, "failed to create ILRD params. exception - $e")
      e.printStackTrace()
    }
    return params
  }


  /**
   * Describes the ad as a popup in a uiInteraction event; it is sent on impression.
   */
  private fun sendUiInteractionEvent(type: String) {
    val params = JSONObject()
    try {
      params.put("UIAction", type)
      params.put("UILocation", "NA")
      params.put("UIName", "openAds")
      params.put("UIType", "Popup")
    } catch (e: JSONException) {
      e.printStackTrace()
    }
    mAnalytics?.logEvent(6L, "uiInteraction", params, false, true)
  }

  /**
   * Ready once the value from getConsent is anything other than UNKNOWN.
   */
  private fun isConsentReady(): Boolean {
    return getConsent() != ConsentType.UNKNOWN
  }

  /**
   * Reports each gate that showAdIfAvailable checks so analytics can tell which one blocked the
   * ad; popupMgrShouldShow is queried again here.
   */
  private fun sendWillNotShowEvent() {
    val params = JSONObject()
    params.put("noAdsPurchased", mNoAdsPurchased)
    params.put("timeoutPassed", mTimeOutPassed)
    params.put("popUpMgrDidntAllow", !popupMgrShouldShow())
    params.put("notConnected", !mConnected)
    params.put("enabled", mEnabled)
    mAnalytics?.logEvent(4L, "openAdsWillNotShow", params, false)
  }

  /**
   * Called only from handleCaching, which has already checked the gates. Status becomes Caching
   * before the UI-thread load is posted, so concurrent handleCaching calls stop at the Caching
   * check.
   */
  private fun cacheAd(callerParams: JSONObject?) {
    mAnalytics?.logEvent(4L, "cacheAdCalled", callerParams, false)
    Log.d(this.javaClass.simpleName, "cacheAd")
    TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl::cacheAd")
    if (TextUtils.isEmpty(mKey)) {
      Log.d(this.javaClass.simpleName, "Missing openAds key - ad will not load")
      return
    }
    val adRequest = addExtrasToRequest()
    mStatus = CachingAdStatus.Caching
    mAppInfo.activity.runOnUiThread {
      // A new load callback is created for each load and kept in loadCallback.
      loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
          // Called when an app open ad has loaded.
          mAppOpenAd = ad
          // The class name and latency of each adapter are collected for the load-info event.
          val pairsList = mutableListOf<Pair<String, Long>>()
          val adapterResponses: List<AdapterResponseInfo> = mAppOpenAd?.responseInfo?.adapterResponses!!
          for(adapterResponse in adapterResponses) {
            pairsList.add(Pair(adapterResponse.adapterClassName, adapterResponse.latencyMillis))
          }
          TTPUtils.sendAdLoadedInfo("APP_OPEN", pairsList, mAnalytics)
          mAppOpenAd?.fullScreenContentCallback = fullScreenContentCallback
          // On each paid event: an ad view is reported with zero revenue, adShow is sent twice
          // with different target values (only the 4L one carries network), and then an impression
          // event with the real value is sent.
          mAppOpenAd?.setOnPaidEventListener {
            Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onAppOpenAdLoaded: paidEventHandler block called")
            mAppsFlyer?.reportAdView(0.0f, "USD", "appopen")
            sendAdShowEvent(4L, createILRDParametersFor(adValue = it, allParams = true))
            sendAdShowEvent(2L, createILRDParametersFor(adValue = it, allParams = false))
            sendFirebaseAdImpressionEvent(it)
          }
          // Starts the 4-hour validity window that isAdAvailable checks.
          loadTime = Date().time
          mAdNetwork = TTPUtils.convertAdMobMedName(ad.responseInfo.mediationAdapterClassName)
          Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, ": onAppOpenAdLoaded:adNetwork=$mAdNetwork")
          TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAppOpenAdLoaded:adNetwork=$mAdNetwork")
          // Writes to mStatus are synchronized on this object, the same lock that the
          // @Synchronized handleCaching holds while reading it.
          synchronized(this@TTPOpenAdsImpl) {
            mStatus = CachingAdStatus.Cached
          }
          sendAdReadyEvent(true)
          // Auto-shows only while someone is still waiting. After the loading-screen timeout, a
          // dismissal or closeAndNotify, mTimeOutPassed is true and the ad stays cached for the
          // next start.
          if (!isShowingAd && !mTimeOutPassed) {
            showAdIfAvailable()
          }
        }


        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
          // Handle the error.
          Log.d(this@TTPOpenAdsImpl.javaClass.simpleName, "onAppOpenAdFailedToLoad: " + loadAdError.cause)
          TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdFailedToLoad:onAppOpenAdFailedToLoad=" + mAdNetwork + " error=" + loadAdError.cause)
          synchronized(this@TTPOpenAdsImpl) { mStatus = CachingAdStatus.NotCached }
          sendAdReadyEvent(false)
          // Closes a waiting loading screen at once instead of leaving it open until the timeout.
          stopShowingLoadingScreen()
          // Retries only in foreground, 30,000 ms later through handleCaching. In background, a
          // later show attempt or connectivity change has to start caching again.
          if (!mApplicationInBG) {
            mTimerCaching?.cancel()
            mTimerCaching = Timer()
            mTimerCaching?.schedule(object : TimerTask() {
              override fun run() {
                handleCaching("onAppOpenAdFailedToLoad")
              }
            }, 30000)
          }
        }
      }

      sendAdRequestEvent()
      AppOpenAd.load(mAppInfo.activity, mKey, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback)
    }
  }

  /**
   * Under CCPA jurisdiction or do-not-sell mode the extra is rdp, set only when do-not-sell is on.
   * Otherwise npa is set for any consent other than NE and PA. Example: consent UNKNOWN outside
   * CCPA gives npa=1. Without PrivacySettings no extra is added.
   */
  private fun addExtrasToRequest(): AdRequest {
    val builder = AdRequest.Builder()
    var extrasKey = "";
    var nonPersonalizedAds = false;
    if (mPrivacySettings != null) {
      if (mPrivacySettings.isCcpaJurisdiction || mPrivacySettings.isCcpaDoNotSellMode) {
        nonPersonalizedAds = mPrivacySettings.isCcpaDoNotSellMode
        extrasKey = "rdp"
      } else {
        nonPersonalizedAds = mPrivacySettings.consent != ConsentType.NE && mPrivacySettings.consent != ConsentType.PA
        extrasKey = "npa"
      }
    }
    if (nonPersonalizedAds) {
      Log.v(this.javaClass.simpleName, "addExtrasToRequest $extrasKey - 1")
      val extrasArgs = Bundle()
      extrasArgs.putString(extrasKey, "1")
      builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extrasArgs)
    }
    return builder.build()
  }

  /**
   * Example: an ad loaded 3 hours ago gives 10,800,000 < 14,400,000 for numHours 4, so true. With
   * loadTime 0 the difference is the whole epoch time, so false.
   */
  private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
    val dateDifference = Date().time - loadTime
    val numMilliSecondsPerHour: Long = 3600000
    return dateDifference < numMilliSecondsPerHour * numHours

  }

  /**
   * All three must hold: an ad object exists, it loaded less than 4 hours ago, and the status is
   * Cached.
   */
  private fun isAdAvailable(): Boolean {
    return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(4) && mStatus == CachingAdStatus.Cached
  }

  /**
   * The only path to cacheAd, synchronized because it is reached from the UI thread, timer threads
   * and listener callbacks. It checks, in order, that consent is known, that no load is in flight,
   * and then the combined gate; the caller name is logged for analytics.
   */
  @Synchronized
  internal fun handleCaching(caller: String) {
    val callerParams = JSONObject()
    callerParams.put("caller", caller)
    mAnalytics?.logEvent(4L, "handleCachingCalled", callerParams, false)
    Log.d(this.javaClass.simpleName, "handleCaching")
    if (!isConsentReady()) {
      Log.d(this.javaClass.simpleName, "handleCaching - no consent yet, delaying caching.")
      return
    }
    if (mStatus == CachingAdStatus.Caching) {
        Log.d(this.javaClass.simpleName, "handleCaching - caching already.")
      return
    }
    // Loads only when no valid ad is held, the app is in foreground and online, the service is
    // enabled, remote config is not pending unless a key was cached earlier, and no-ads has not
    // been purchased.
    if (!isAdAvailable() && !mApplicationInBG && mConnected && mEnabled && (!mWaitForRemote || mWaitForRemote && mCachedKeyExists) && !mNoAdsPurchased) {
      cacheAd(callerParams)
    } else {
      Log.w(
        this.javaClass.simpleName, "handleCaching:: will not cache:\n" +
        " mApplicationInBG=" + mApplicationInBG + "\n" +
        "mConnected=" + mConnected + "\n" +
        "mEnabled=" + mEnabled + "\n" +
        "mWaitForRemote=" + mWaitForRemote + "\n" +
        "mCachedKeyExists=" + mCachedKeyExists + "\n" +
        "mNoAdsPurchased=" + mNoAdsPurchased
      )
    }
  }

  /**
   * Shared by normal dismissal and failed show. It drops the ad and sets mTimeOutPassed, so a
   * newly loaded ad does not pop up right away. Listeners get a copy of mIlrdData before it is
   * reset. In background, caching the next ad is deferred to onResume.
   */
  private fun dismissAds() {
    mAppOpenAd = null
    isShowingAd = false
    mTimeOutPassed = true
    synchronized(this) { mStatus = CachingAdStatus.NotCached }
    val ilrdData = JSONObject()
    try {
      for (key in mIlrdData.keys()) {
        ilrdData.put(key, mIlrdData[key])
      }
    } catch (e: JSONException) {
      e.printStackTrace()
    }
    mPopupMgr?.onClose(TTPsourceType.TTP_OPENADS)
    for (delegate in mListeners) {
      delegate.onClosed(ilrdData)
    }
    mIlrdData = JSONObject()
    if (mApplicationInBG) {
      mShouldCacheNewAd = true
    } else {
      handleCaching("dismissAds")
    }
  }

  private fun popupMgrShouldShow(): Boolean {
    return if (mPopupMgr != null) {
      mPopupMgr.shouldShow(TTPsourceType.TTP_OPENADS)
    } else true
  }

  /**
   * Checks run in order. Disabled or no-ads closes and notifies, and a missing key returns
   * silently. A showable ad is shown on the UI thread. Otherwise it starts caching if no valid ad
   * is held. It then closes when offline, when the popup manager refuses or after the timeout; if
   * not, it shows a loading screen and starts the 10-second timer so that onAdLoaded can still
   * show a pending load.
   */
  internal fun showAdIfAvailable() {
    Log.d(
      this.javaClass.simpleName, "showAdIfAvailable:" +
        "isShowingAd=${isShowingAd}, isAdAvailable=${isAdAvailable()}"
    )
    if (!mEnabled) {
      Log.v(this.javaClass.simpleName, "showAdIfAvailable: will not show: enabled=$mEnabled")
      sendWillNotShowEvent()
      closeAndNotify()
      return
    }
    if(mNoAdsPurchased) {
      sendWillNotShowEvent()
      Log.d(this.javaClass.simpleName, "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
      closeAndNotify()
      return
    }
    if (mKey.isNullOrEmpty()) {
      Log.d(this.javaClass.simpleName, "showAdIfAvailable: will not show: missing key")
      return
    }
    if (canShowAd()) {
      Log.d(this.javaClass.simpleName, "showAdIfAvailable:Will show ad.")
      Thread {
        // Shows the cached ad from the UI thread
        mAppInfo.activity.runOnUiThread {
          // mAppOpenAd is read again on the UI thread and may be null by then, in which case
          // nothing is shown.
          mAppOpenAd?.show(mAppInfo.activity)
        }
      }.start()
    } else {
      if (!isAdAvailable()) {
        Log.d(this.javaClass.simpleName, "showAdIfAvailable:Can not show ad. Try cache a new one.")
        handleCaching("showAdIfAvailable")
      }

      if (!mConnected || !popupMgrShouldShow() || mTimeOutPassed) {
        sendWillNotShowEvent()
        closeAndNotify()
      } else {
        startTimerShowingOpenAds()
        for (delegate in mListeners) {
          delegate.showLoadingScreen()
        }
      }
    }
  }

  /**
   * Sets mTimeOutPassed so that no later load auto-shows, and sends onClosed(null) to every
   * listener, unlike dismissAds, which passes a copy of the ILRD data.
   */
  private fun closeAndNotify() {
    Log.d(this.javaClass.simpleName, "closeAndNotify: ")
    mTimeOutPassed = true
    for (delegate in mListeners) {
      delegate.onClosed(null)
    }
  }

  /**
   * Besides availability, the ad must not already be on screen, the popup manager must allow it,
   * the timeout must not have passed, and the app must be in foreground.
   */
  private fun canShowAd(): Boolean {
    return !isShowingAd && isAdAvailable() &&
      popupMgrShouldShow() && !mTimeOutPassed && !mApplicationInBG
  }

  override fun getServiceVersion(): String {
    return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)
  }

  override fun onLoaded() {
  }

  /**
   * As its own listener: any close, including the null one from closeAndNotify, asks the popup
   * notifier to resume.
   */
  override fun onClosed(ilrdData: JSONObject?) {
    mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TTPOpenAdsImpl::class.simpleName)
  }

  /**
   * Only a true result closes the loading-screen popup and resumes; stopShowingLoadingScreen
   * always passes true.
   */
  override fun closeLoadingScreen(result: Boolean) {
    if (result) {
      mPopupMgr?.onClose(TTPsourceType.TTP_LOADING_SCREEN)
      mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TTPOpenAdsImpl::class.simpleName)
    }
  }

  /**
   * Paired with onClosed: a show records the popup and pauses, and a close resumes.
   */
  override fun onShown() {
    mPopupMgr?.onShow(TTPsourceType.TTP_OPENADS)
    mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TTPOpenAdsImpl::class.simpleName)
  }

  override fun showLoadingScreen() {
    mPopupMgr?.onShow(TTPsourceType.TTP_LOADING_SCREEN)
    mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TTPOpenAdsImpl::class.simpleName)
  }

  /**
   * Reports a failed show to the popup manager only; no pause or resume is requested.
   */
  override fun onShowFailed() {
    mPopupMgr?.onShowFailed(TTPsourceType.TTP_OPENADS)
  }

  /**
   * Does nothing without analytics. After each load attempt it sends isReady as true or false.
   */
  private fun sendAdReadyEvent(isReady: Boolean) {
    if(mAnalytics == null) {
      return
    }
    try {
      val params = JSONObject()
      params.put("adProvider", mAdNetwork ?: "admob-unknown")
      params.put("adType", "APP_OPEN")
      params.put("isReady", isReady)
      mAnalytics.logEvent(4L, "adIsReady", params, false, true)
    } catch (e: JSONException) {
      Log.e(this.javaClass.simpleName, "failed to sendAdReadyEvent to log open ads. exception -$e")
      e.printStackTrace()
    }
  }

  private fun sendAdRequestEvent() {
    try {
      val params = JSONObject()
      params.put("adType", "APP_OPEN")
      mAnalytics?.logEvent(4L, "adRequest", params, false, true)
    } catch (e: JSONException) {
      Log.e(this.javaClass.simpleName, "failed to sendAdRequestEvent to log openAd. exception -$e")
      e.printStackTrace()
    }
  }

  /**
   * Only the listed type strings produce an event, and any other non-null type is ignored.
   * Impression and click types also get location NA.
   */
  private fun logAnalytics(type: String?) {
    if(type == null) {
      return
    }
    mAnalytics ?: return
    try {
      if(type == "OpenAds Ad Request") {
        mAnalytics.logEvent(1L, type, null, false, true)
      }
      val params = JSONObject()
      params.put("adProvider", mAdNetwork ?: "admob-unknown")
      if(type == "OpenAds Ad Is Ready") {
        mAnalytics.logEvent(1L, type, params, false, true)
      }
      if(type == "OpenAds Ad Impression" || type ==  "OpenAds Ad Click") {
        params.put("location", "NA")
        mAnalytics.logEvent(1L, type, params, false, true)
      }
    } catch (e: JSONException) {
      e.printStackTrace()
    }
  }

  /**
   * Turning no-ads off runs caching again. Turning it on only blocks future caching and showing;
   * an ad already cached stays in place.
   */
  override fun noAdsPurchased(value: Boolean) {
    Log.d(this.javaClass.simpleName, "noAdsPurchased:value=$value")
    mNoAdsPurchased = value
    if(!mNoAdsPurchased) {
      handleCaching("noAdsPurchased")
    } else {
      Log.v(this.javaClass.simpleName, "disabling OpenAds service due to noAds purchase")
    }
  }

  /**
   * Builds on the current global RequestConfiguration, so its other settings are kept.
   * Child-directed is set for CHILDREN or MIXED_CHILDREN audiences, under-age for consent UA, and
   * the test device ids are added.
   */
  private fun setGlobalConsentFlags() {
    val isCoppa = mPrivacySettings?.audienceMode == AudienceMode.CHILDREN ||
    mPrivacySettings?.audienceMode == AudienceMode.MIXED_CHILDREN
    val isUnderAgeOfConsent = getConsent() == ConsentType.UA
    if (isUnderAgeOfConsent) {
      Log.v(this.javaClass.simpleName, "addExtrasToRequest tag_for_under_age_of_consent - YES")
    }
    Log.v(this.javaClass.simpleName, "addExtrasToRequest tagForChildDirectedTreatment ${if(isCoppa) "YES" else "NO"}")

    val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
      .setTagForChildDirectedTreatment(if(isCoppa) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else
        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
      .setTagForUnderAgeOfConsent(if(isUnderAgeOfConsent) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else
        RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
      .setTestDeviceIds(mTestDevices)
      .build()

    MobileAds.setRequestConfiguration(requestConfiguration)

  }

  /**
   * The consent from PrivacySettings wins unless it is UNKNOWN, in which case the persisted
   * consent is used. With no PrivacySettings this returns null, which isConsentReady treats as
   * ready.
   */
  private fun getConsent(): ConsentType? {
    return if (mPrivacySettings?.consent !== ConsentType.UNKNOWN) {
      mPrivacySettings?.consent
    } else mCachedConsentMode
  }

  /**
   * Persists the new consent string, applies the global tags again, then tries caching, which may
   * have been held back waiting for consent.
   */
  override fun onConsentUpdate() {
      Log.d(this.javaClass.simpleName, "onConsentUpdate: ")
    mLocalStorage.setString("openAdsCachedConsent", mPrivacySettings?.consentStr)
    setGlobalConsentFlags()
    handleCaching("onConsentUpdate")
  }

  /**
   * A non-blank key replaces mKey and is cached for the next launch; a blank one removes the
   * cached key. disableAds is persisted and applied, and if that disables the service, any waiting
   * UI is closed. Waiting for remote config ends even when parameters are null, and then caching
   * is tried.
   */
  override fun onRemoteConfigReady(parameters: JSONObject?) {
  Log.d(this.javaClass.simpleName, "onRemoteConfigReady:parameters=$parameters")
  if (parameters != null) {
      val openAdsKey = parameters.optString("appOpenAdMobKey")
      if (openAdsKey?.isBlank() == false) {
        mKey = openAdsKey
        mLocalStorage.setString("openAdsCachedKey", openAdsKey)
      } else {
        mCachedKeyExists = false
        mLocalStorage.delete("openAdsCachedKey")
      }
      val disableAllAds = parameters.optBoolean("disableAds", false)
      mLocalStorage.setBoolean("TTPOpenAdsDisableAllAds", disableAllAds)
      changeEnabledStatus(disableAllAds)
      if (!mEnabled) {
        Log.v(this.javaClass.simpleName, "disabling due to remote configuration")
        closeAndNotify()
      }
    }

    Log.v(this.javaClass.simpleName, "onRemoteConfigUpdate: key = $mKey")
    mWaitForRemote = false
    handleCaching("onRemoteConfigReady")
  }

    override fun onReceivedTTID(ttid: String?) {
    }

  /**
   * Starts from the common adShow fields and overlays additionalParams, so ILRD keys override base
   * keys with the same name.
   */
  private fun sendAdShowEvent(targets: Long, additionalParams: JSONObject?) {
    val params = getAdShowEventParams()
    if (additionalParams != null) {
      for (key in additionalParams.keys()) {
        try {
          params.put(key, additionalParams[key])
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      }
    }
    mAnalytics?.logEvent(targets, "adShow", params, false, true)
  }

  /**
   * With a null adValue, value and currency are NA; otherwise micros are divided by 1,000,000.
   */
  private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject {
    val params = JSONObject()
    try {
      params.put("value", adValue?.valueMicros?.div(1000000.0) ?: "NA")
      params.put("currency", adValue?.currencyCode ?: "NA")
      params.put("ad_format", "appopen")
      params.put("ad_platform", "admob")
      params.put("ad_source", mAdNetwork ?: "admob-unknown")
      params.put("ad_unit_name", "NA")
    } catch (e: JSONException) {
      Log.e(this.javaClass.simpleName, "createFirebaseAdImpressionEvent: can't create event params")
      e.printStackTrace()
    }
    return params
  }

  private fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
    mAnalytics?.logEvent(4L, "custom_ad_impression", createFirebaseAdImpressionEvent(adValue), false, true)
  }

  /**
   * Fixed fields mark a shown app-open ad. ecpm falls back to 0 without an ECPM service; without a
   * session manager the null sessionIndex is not stored, since JSONObject.put with null removes
   * the key.
   */
  private fun getAdShowEventParams(): JSONObject {
    val params = JSONObject()
    try {
      params.put("location", "NA")
      params.put("adProvider", mAdNetwork ?: "admob-unknown")
      params.put("adStatus", "SHOWN")
      params.put("adType", "APP_OPEN")
      params.put("rvShown", 0)
      params.put("interShown", 0)
      params.put("bannerShown", 0)
      params.put("openAdShown", 1)
      params.put("rewardedInterShown", 0)
      params.put("incentivizedAd", false)
      params.put("ecpm", mEcpm?.getECPM(TTPMonetizationType.TTP_OPEN_ADS) ?: 0)
      params.put("sessionIndex", mSessionMgr?.sessionNumber)
    } catch (e: JSONException) {
      Log.e(this.javaClass.simpleName, "failed to create params for adShow event. exception - $e")
      e.printStackTrace()
    }

    return params
  }
}
