/*
 * Wraps Google Mobile Ads rewarded interstitials as a plugin service that keeps at most one loaded
 * ad, shows it on request and reports the outcome to listeners and analytics. The constructor
 * takes its collaborators from the service map and subscribes to app lifecycle, connectivity,
 * remote config, privacy and no-ads purchase updates. It also builds the SDK load and full-screen
 * callbacks that drive mStatus through NotCached, Caching, Cached and Showing. handleCaching is
 * the one gate for starting a load, and it is called on resume, on reconnect, when remote config
 * arrives, after SDK init, on a 30-second retry after a failed load and one second after an ad
 * closes. show passes this object to the SDK as the reward listener, so onUserEarnedReward sets
 * mRewarded, and dismissAds then sends shouldReward with the collected revenue data to every
 * listener.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import androidx.annotation.Keep
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android.TTPNativeRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAdProviderInitializer
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Service object that is both the ad controller and one of its own listeners, because it adds
 * itself to mListeners. As a listener it turns show and close events into popup-manager and
 * popup-notifier calls, while the external delegate carries the same events out to the app.
 */
@Keep
class TTPRewardedInterstitialsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService,
    RewardedInterstitials, TTIDProvider.Listener,
    RemoteConfig.Listener, TTPNoAdsItemPurchased, OnUserEarnedRewardListener,
    TTPRewardedInterstitialsDelegate {

    /**
     * Hands the companion constant to TTPUtils.parseServiceVersion and returns the result.
     */
    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(SERVICE_VERSION)
    }

    /**
     * Reached through the mListeners loop in dismissAds. It ends the popup-manager display that
     * onShown started and asks the notifier to resume what it paused. The result data is ignored
     * here, because only the external delegate needs it.
     */
    override fun onClosedWithResult(ilrdData: JSONObject?) {
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TTPRewardedInterstitialsImpl::class.simpleName)
    }

    /**
     * Supplies the Activity used to register the receiver, post work to the UI thread, load and
     * show ads, and build the native delegate.
     */
    internal val mAppInfo: TTPAppInfo
    /**
     * Starts false and is changed only by the connectivity receiver. While it is false,
     * handleCaching starts no load and isReady returns false.
     */
    private var mConnected = false
    /**
     * Set in onAdLoaded and cleared when a load fails. It is not cleared after a show, so mStatus,
     * not this field, decides whether the ad may be shown again.
     */
    internal var mRewardedInterstitialAd: RewardedInterstitialAd? = null
    private val mPopupMgr: PopupMgr?
    private val mPopupNotifier: PopupNotifier?
    private val mEcpm: ECPMService?
    private val mTestDevices: MutableList<String> = ArrayList()
    /**
     * Set by onUserEarnedReward. It is reset when an ad appears and again after dismissAds has
     * reported it.
     */
    private var mRewarded = false
    /**
     * A fresh random UUID for each load, sent as "Unique Ad ID" in view, reward and close events.
     */
    private var mAdId: String? = null
    /**
     * Placement passed to the last show call. Events report it as "NA" while it is null.
     */
    private var mLocation: String? = null
    /**
     * Collects the network name from paid events. dismissAds merges it into the close result and
     * then replaces it with an empty object.
     */
    private var mIlrdData = JSONObject()
    /**
     * Pending load retry. It is cancelled on pause and replaced on each failed load, so at most
     * one retry is scheduled.
     */
    internal var mTimer: Timer? = null
    private val mAnalytics: Analytics?
    private val mAppsFlyer: AppsFlyer?
    private val mSessionMgr: TTPSessionMgr?
    private var mWaitForRemote = false
    /**
     * May be null. Every consent helper treats a missing instance as personalized consent with no
     * child or under-age tags.
     */
    private val mPrivacySettings: PrivacySettings?
    private val externalListener: TTPRewardedInterstitialsDelegate
    /**
     * When true, isReady refuses unless the caller forces the show.
     */
    private var mNoAdsPurchased = false
    /**
     * Ad unit id. It comes from local config, may be replaced by a non-blank remote value, and
     * while it is null or empty cacheAd does not load.
     */
    private var mKey: String? = null
    /**
     * Ad state. handleCaching starts a load only from NotCached, and isReady accepts only Cached.
     */
    private var mStatus: CachingAdStatus
    private var mApplicationInBG: Boolean
    private var rewardedInterstitialAdLoadCallback: RewardedInterstitialAdLoadCallback? = null
    /**
     * Assigned at the end of init and attached to each loaded ad in onAdLoaded.
     */
    var fullScreenContentCallback: FullScreenContentCallback
    /**
     * Holds the external delegate first and then this object, so every notification loop reaches
     * both, in that order.
     */
    internal var mListeners: MutableList<TTPRewardedInterstitialsDelegate> = ArrayList()
    /**
     * Cleared by remote config through disableAds, an empty key or the key "disable". While false,
     * handleCaching never loads.
     */
    private var mEnabled = true
    internal var mAdNetwork: String? = null
    /**
     * Per-instance counts used for "Times Per Session". Values of 10 and above are reported as
     * "10+".
     */
    private var viewCounter = 0
    private var rewardCounter = 0
    /**
     * Remote keys this service subscribes to, and both are read in onRemoteConfigReady.
     */
    private val mRemoteParametersSet = setOf("rewardedInterAdMobKey", "disableAds")

    /**
     * Collaborators are fetched first because the listeners registered below, and initAdmob, read
     * them.
     */
    init {
        Log.d("TTPRewardedInterImpl", "RewardedInterstitials starts.")
        mEnabled = true
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mPopupMgr = serviceMap.getService(PopupMgr::class.java)
        mPopupNotifier = serviceMap.getService(PopupNotifier::class.java)
        mEcpm = serviceMap.getService(ECPMService::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        val appLifeCycleMgr = serviceMap.getService(
            TTPAppLifeCycleMgr::class.java
        )
        // Going to the background cancels a pending retry. Resuming goes back through
        // handleCaching, which still checks every other condition.
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener {
            override fun onPaused() {
                mApplicationInBG = true
                mTimer?.cancel()
                mTimer = null
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                mApplicationInBG = false
                Log.d("TTPRewardedInterImpl", "onResume")
                handleCaching()
            }

        })
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java)

        // Only an enabled remote config makes the service wait. Otherwise the local key is used as
        // soon as the other conditions hold.
        if (remoteConfig != null) {
            if (remoteConfig.isEnabled) {
                mWaitForRemote = true
                remoteConfig.addListener(this, mRemoteParametersSet)
            }
        }
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        // Registers this object as a TTIDProvider.Listener on the privacy settings.
        if (mPrivacySettings != null) {
            (mPrivacySettings as TTIDProvider).registerToTTID(this)
        }
        val ttpUnityMessenger: TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)
        // When a Unity messenger service exists, events are forwarded through it. Otherwise they
        // go to the native delegate built on the current Activity.
        externalListener = if (ttpUnityMessenger != null) {
            TTPUnityRewardedInterstitialsDelegate(ttpUnityMessenger)
        } else {
            TTPNativeRewardedInterstitialsDelegate(mAppInfo.getActivity())
        }
        mListeners.add(externalListener)
        mListeners.add(this)
        // The purchase state is read once here, and later changes arrive through noAdsPurchased.
        val billing = serviceMap.getService(Billing::class.java)
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            mNoAdsPurchased = billing.isNoAdsItemPurchased
        }
        val ttpConfiguration = serviceMap.getService(
            TTPConfiguration::class.java
        )
        val config = ttpConfiguration.getConfiguration("rewardedInterstitials")
        // optString returns an empty string for a missing key, so without a local key nothing
        // loads until remote config supplies one.
        mKey = config.optString("rewardedInterAdMobKey")
        Log.v("TTPRewardedInterImpl", "initRewardedInterstitialsService:key=$mKey")
        // Entries for which optString yields null are skipped. The list is applied as test device
        // ids in setGlobalConsentFlags.
        val devices: JSONArray? = globalConfig?.optJSONArray("testDevices")
        if (devices != null) {
            val size = devices.length()
            for (i in 0 until size) {
                val device = devices.optString(i, null)
                if (device != null) mTestDevices.add(device)
            }
        }
        mStatus = CachingAdStatus.NotCached
        mApplicationInBG = false
        // On each connectivity broadcast mConnected is recomputed. A cached ad is announced again,
        // and without a cached ad a load is attempted. Losing the network tells every listener the
        // ad is not ready.
        mAppInfo.getActivity().registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    mConnected = TTPUtils.isNetworkAvailable(mAppInfo.getActivity())
                    Log.d("TTPRewardedInterImpl", "reachabilityChangedRV")
                    if (mConnected) {
                        // An ad is already cached, so listeners are told it is ready instead of a
                        // new load starting.
                        if (mRewardedInterstitialAd != null && mStatus == CachingAdStatus.Cached) {
                            for (listener in mListeners) listener.adIsReady()
                        } else {
                            handleCaching()
                        }
                    } else {
                        for (listener in mListeners) listener.adIsNotReady()
                    }
                }

            }, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        // initAdmob does nothing while consent is UNKNOWN. onConsentUpdate calls it again once
        // consent is known.
        initAdmob()
        rewardedInterstitialAdLoadCallback = object : RewardedInterstitialAdLoadCallback() {
            // A failed load clears the ad and the status, reports not-ready, and in the foreground
            // schedules handleCaching 30000 ms later. For example, a failure at time t retries at
            // t+30 s, but only if the app is still connected, enabled and NotCached.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mRewardedInterstitialAd = null
                Log.d("TTPRewardedInterImpl", "onAdFailedToLoad: " + adError.message)
                TTPBreadCrumbs.writeBreadCrumb(
                    "TTPRewardedInterstitialsImpl:onAdFailedToLoad:adNetwork=" + mAdNetwork + " error=" + adError.message
                )
                synchronized(this@TTPRewardedInterstitialsImpl) { mStatus = CachingAdStatus.NotCached }
                logAdIsReady(false)
                for (listener in mListeners) listener.adIsNotReady()
                if (!mApplicationInBG) {
                    mTimer?.cancel()
                    mTimer = Timer()
                    // retry caching after a delay
                    mTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            handleCaching()
                        }
                    }, 30000L)
                }
            }

            override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                // The mediation adapter class name is converted into the network label used in all
                // later events.
                mAdNetwork = TTPUtils.convertAdMobMedName(rewardedInterstitialAd.getResponseInfo()?.mediationAdapterClassName)
                Log.d(
                    "TTPRewardedInterImpl",
                    ": onRewardedInterstitialAdLoaded:adNetwork=$mAdNetwork"
                )
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onRewardedInterstitialAdLoaded:adNetwork=$mAdNetwork")
                mRewardedInterstitialAd = rewardedInterstitialAd

                // Collects each adapter's class name and latency from the response for the
                // ad-loaded analytics event.
                val adapterResponseInfoList = ArrayList<Pair<String?, Long?>>()
                //send analytics event
                for (adapterResponseInfo in mRewardedInterstitialAd?.responseInfo?.adapterResponses!!) {
                    adapterResponseInfoList.add(
                            Pair(
                                    adapterResponseInfo.adapterClassName,
                                    adapterResponseInfo.latencyMillis
                            )
                    )
                }
                TTPUtils.sendAdLoadedInfo("REWARDED_INTERSTITIAL", adapterResponseInfoList, mAnalytics)


                // The callbacks are attached before the status becomes Cached, so any ad that can
                // be shown already reports dismissal, failure and revenue.
                mRewardedInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                // For each paid event, a zero-value view goes to AppsFlyer and adShow is sent
                // twice, to target 4 with the network included and to target 2 without it. A
                // custom_ad_impression event follows. Building the revenue parameters also records
                // the network in mIlrdData for the close result.
                mRewardedInterstitialAd?.onPaidEventListener = OnPaidEventListener {
                    Log.d(
                            "TTPRewardedInterImpl",
                            "onRewardedInterstitialAdLoaded: paidEventHandler block called"
                    )
                    mAppsFlyer?.reportAdView(0.0f, "USD", "rewardedinter")
                    sendAdShowEvent(4L, createILRDParametersFor(it, true))
                    sendAdShowEvent(2L, createILRDParametersFor(it, false))
                    sendFirebaseAdImpressionEvent(it)

                }
                synchronized(this@TTPRewardedInterstitialsImpl) { mStatus = CachingAdStatus.Cached }
                logAdIsReady(true)
                for (listener in mListeners) listener.adIsReady()
            }
        }
        fullScreenContentCallback = object : FullScreenContentCallback() {
            // Both dismissal and a failed show end in dismissAds, so listeners always get
            // onClosedWithResult. On a failed show, shouldReward reflects whatever mRewarded holds
            // at that point.
            override fun onAdDismissedFullScreenContent() {
                Log.d("TTPRewardedInterImpl", "onAdDismissedFullScreenContent: mRewarded=$mRewarded")
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdDismissedFullScreenContent:adNetwork=$mAdNetwork mRewarded=$mRewarded")
                dismissAds()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(
                    "TTPRewardedInterImpl",
                    "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=${adError.message}"
                )
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork error=${adError.message}")
                dismissAds()
            }

            // mRewarded is reset here so the reward flag covers only this display. Only the
            // external delegate gets onShown here, because show already called this object's
            // onShown.
            override fun onAdShowedFullScreenContent() {
                mRewarded = false
                Log.d("TTPRewardedInterImpl", "onAdShowedFullScreenContent")
                Log.v("TTPRewardedInterImpl", "local log - adShow , params - " + getAdShowEventParams().toString())
                Log.v("TTPRewardedInterImpl", "local log - custom_ad_impression params - " + createFirebaseAdImpressionEvent(null).toString())
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdShowedFullScreenContent:adNetwork=$mAdNetwork")
                synchronized(this@TTPRewardedInterstitialsImpl) { mStatus = CachingAdStatus.Showing }
                logAnalyticsForProvider(false)
                externalListener.onShown()
            }
        }
    }

    /**
     * Called only from handleCaching. The status becomes Caching at once, on the calling thread,
     * so a second handleCaching cannot start another load before the UI-thread block runs. The
     * request is built here, but the UUID, the request event and the load itself run on the UI
     * thread.
     */
    private fun cacheAd() {
        Log.d("TTPRewardedInterImpl", "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl::cacheAd")
        if (mKey.isNullOrEmpty()) {
            Log.d("TTPRewardedInterImpl", "Missing rewardedInterstitials key - ad will not load")
            return
        }
        mStatus = CachingAdStatus.Caching
        val adRequest: AdRequest = addExtrasToRequest()
        mAppInfo.getActivity().runOnUiThread(object : Runnable {
            override fun run() {
                mAdId = UUID.randomUUID().toString()
                sendAdRequestEvent()
                mKey?.let {
                    RewardedInterstitialAd.load(
                        mAppInfo.getActivity(),
                        it,
                        adRequest,
                        rewardedInterstitialAdLoadCallback as RewardedInterstitialAdLoadCallback
                    )
                }
            }

        })
    }

    /**
     * Resets the status first so the delayed handleCaching can load again. It logs the reward view
     * before the flag is cleared, then reports the result. For example, a rewarded close with
     * mAdNetwork null yields {"shouldReward":true,"network":"admob-unknown"}. If copying a key
     * throws, the remaining keys are skipped, but listeners are still notified. The Handler binds
     * to the current thread's looper and retries caching 1000 ms later.
     */
    private fun dismissAds() {
        synchronized(this) { mStatus = CachingAdStatus.NotCached }
        if (mRewarded) logAnalyticsForProvider(true)
        val data = JSONObject()
        try {
            data.put("shouldReward", mRewarded)
            val keys: Iterator<String> = mIlrdData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                data.put(key, mIlrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        for (listener in mListeners) listener.onClosedWithResult(data)
        mIlrdData = JSONObject()
        logAdEvent("Rewarded Interstitials Complete View")
        mRewarded = false
        Handler().postDelayed(object : Runnable {
            override fun run() {
                handleCaching()
            }

        }, 1000)
    }

    /**
     * Under CCPA, where the user is in the jurisdiction or do-not-sell is on, ads are personalized
     * unless do-not-sell is on, and the key is "rdp". Otherwise, under GDPR, only consent NE or PA
     * personalizes, and the key is "npa". Only non-personalized requests get a network extras
     * bundle with the key set to "1". For example, consent UA under GDPR gives npa=1. Without
     * privacy settings, the request has no extras.
     */
    private fun addExtrasToRequest(): AdRequest {
        val builder = AdRequest.Builder()
        var extrasKey: String? = ""
        var personalizedAds = true
        if (mPrivacySettings != null) {
            // CCPA extras key
            if (mPrivacySettings.isCcpaJurisdiction() || mPrivacySettings.isCcpaDoNotSellMode()) {
                personalizedAds = !mPrivacySettings.isCcpaDoNotSellMode
                extrasKey = "rdp"
            } else {
                // GDPR extras key
                personalizedAds =
                    mPrivacySettings.getConsent() == ConsentType.NE || mPrivacySettings.getConsent() == ConsentType.PA
                extrasKey = "npa"
            }
        }
        if (!personalizedAds) {
            Log.v("TTPRewardedInterImpl", "addExtrasToRequest $extrasKey - 1")
            val extras = Bundle()
            extras.putString(
                extrasKey,
                "1"
            )
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }

    /**
     * Converts micros to currency units, so 2500 micros gives 0.0025. With a null AdValue, which
     * is used only for the local log when an ad shows, value and currency become "NA".
     */
    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject {
        val eventParams = JSONObject()
        try {
            eventParams.put("value", if (adValue != null) adValue.valueMicros / 1000000.0 else "NA")
            eventParams.put("currency", if (adValue != null) adValue.currencyCode else "NA")
            eventParams.put("ad_format", "rewardedinter")
            eventParams.put("ad_platform", "admob")
            eventParams.put("ad_source", mAdNetwork ?: "admob-unknown")
            eventParams.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return eventParams
    }

    /**
     * Always records the network in mIlrdData, whatever allParams is. The returned object gets the
     * network only when allParams is true. Revenue is micros divided by one million, so 1,500,000
     * becomes 1.5.
     */
    internal fun createILRDParametersFor(adValue: AdValue, allParams: Boolean): JSONObject {
        val params = JSONObject()
        try {
            if (allParams) {
                params.put("network", mAdNetwork ?: "admob-unknown")
            }
            mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            params.put("ilrd_publisher_revenue", adValue.valueMicros / 1000000.0)
            params.put(
                    "ilrd_precision",
                    TTPUtils.convertPrecisionType(adValue.precisionType)
            )
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Ends the rvInterPopupShown event opened by startPopupEvent. show passes false and
     * popupCancelled passes true.
     */
    private fun endPopupEvent(isCancelled: Boolean) {
        try {
            val params = JSONObject()
            params.put("cancelled", isCancelled)
            mAnalytics?.endLogEvent("rvInterPopupShown", params)
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "failed to endPopupEvent. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * JSONObject.put returns the same object, so params ends up as eventParams. If any put throws,
     * params stays null and adShow is logged with null params. A null session number leaves
     * sessionIndex out, and ecpm is 0 when no ECPM service is present.
     */
    private fun getAdShowEventParams(): JSONObject? {
        var params: JSONObject? = null

        try {
            val eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("adType", "REWARDED_INTERSTITIAL")
            eventParams.put("adStatus", "SHOWN")
            eventParams.put("rvShown", 0)
            eventParams.put("interShown", 0)
            eventParams.put("bannerShown", 0)
            eventParams.put("openAdShown", 0)
            eventParams.put("rewardedInterShown", 1)
            eventParams.put("location", mLocation ?: "NA")
            eventParams.put("incentivizedAd", true)
            eventParams.put("ecpm", if (mEcpm != null) mEcpm.getECPM(
                TTPMonetizationType.TTP_REWARDED_INTER) else 0)
            params = eventParams.put("sessionIndex", mSessionMgr?.getSessionNumber())
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "failed to create params for adShow event. exception - $e")
        }

        return params
    }

    /**
     * Synchronized so that concurrent triggers from the timer, the receiver and callbacks cannot
     * each pass the NotCached check. Unknown consent stops caching completely. Otherwise a load
     * starts only when the app is in the foreground, connected, NotCached, not waiting for remote
     * config and enabled.
     */
    @Synchronized
    internal fun handleCaching() {
        Log.d("TTPRewardedInterImpl", "handleCaching")
        if (mPrivacySettings?.getConsent() == ConsentType.UNKNOWN) {
            Log.d("TTPRewardedInterImpl", "handleCaching - no consent yet, delaying caching.")
            return
        }
        if (!mApplicationInBG && mConnected && mStatus === CachingAdStatus.NotCached && !mWaitForRemote && mEnabled) {
            cacheAd()
        }
    }

    /**
     * Global consent flags are applied on every call. The SDK initialization is delegated to the
     * shared TTPAdProviderInitializer, and its endCallback runs handleCaching.
     */
    private fun initAdmob() {
        if (mPrivacySettings?.getConsent() == ConsentType.UNKNOWN) return
        Log.d("TTPRewardedInterImpl", "initAdmob")
        setGlobalConsentFlags()
        TTPAdProviderInitializer.getInstance().performOnce(object : TTPAdProviderInitializer.Listener {
            override fun initCallback() {
                Log.d("TTPRewardedInterImpl", "initAdmob")
                MobileAds.initialize(mAppInfo.getActivity(), object :
                    OnInitializationCompleteListener {
                    // Builds one log line per adapter with description, state and latency, then
                    // signals the shared initializer and forwards mediation consent.
                    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
                        val statusMap: Map<String, AdapterStatus> =
                            initializationStatus.adapterStatusMap
                        val sb = StringBuilder()
                        Log.d("TTPRewardedInterImpl", "initAdmob: AdMob initialization complete")
                        for (adapterClass in statusMap.keys) {
                            val status: AdapterStatus? = statusMap[adapterClass]
                            if (status != null) {
                                sb.apply {
                                    append("Adapter:").append(adapterClass).append(", status: ")
                                        .append(status.description).append(" state: ")
                                        .append(status.initializationState.toString())
                                        .append(" latency : ").append(status.latency)
                                        .append("\n")
                                }
                            }

                        }

                        Log.d("TTPRewardedInterImpl", "initAdmob: AdMob initialization complete. Adapter Statuses: $sb")
                        TTPAdProviderInitializer.getInstance().onPerformEndCallback()

                        setFyberConsent()
                    }
                })
            }

            override fun endCallback() {
                handleCaching()
            }
        })
    }

    /**
     * Sends two events on close: the named event with provider, ad id and location, and "adClosed"
     * with fixed placeholder values. A JSON failure in the first does not stop the second.
     */
    private fun logAdEvent(eventName: String) {
        try {
            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("Unique Ad ID", mAdId ?: "NA")
            params.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1L, eventName, params, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val params = JSONObject()
            params.put("adClicked", false)
            params.put("adEcpm", 0)
            params.put("adLeftApplication", false)
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("adProviderVersion", "NA")
            params.put("adSdkVersion", "NA")
            params.put("adType", "REWARDED_INTERSTITIAL")
            params.put("adStatus", "NA")
            params.put("platform", "ANDROID")
            mAnalytics?.logEvent(6L, "adClosed", params, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Logs the readiness event and then the adIsReady event with the same flag.
     */
    internal fun logAdIsReady(isAdReady: Boolean) {
        try {
            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("Ad Is Ready", isAdReady)
            mAnalytics?.logEvent(1L, "Rewarded Interstitials Ad Is Ready", params, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAdReadyEvent(isAdReady)
    }

    /**
     * A view is logged on each show and a reward on each rewarded close. For example, the eleventh
     * view sends "10+", while the third sends "3".
     */
    private fun logAnalyticsForProvider(isReward: Boolean) {
        val logEventName = if (isReward) "Rewarded Interstitials Reward Achieved" else "Rewarded Interstitials View"
        var times: String
        if (isReward) {
            rewardCounter++
            times = "$rewardCounter"
            if (rewardCounter >= 10) {
                times = "10+"
            }
        } else {
            viewCounter++
            times = "$viewCounter"
            if (viewCounter >= 10) {
                times = "10+"
            }
        }
        try {
            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("Times Per Session", times)
            params.put("Unique Ad ID", mAdId ?: "NA")
            params.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1L, logEventName, params, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(
            "TTPRewardedInterImpl",
            "Log Analytics Event :: $logEventName adProvider=$mAdNetwork Times Per Session=$times"
        )
    }

    /**
     * Only affects isReady, and a load already under way is not cancelled.
     */
    override fun noAdsPurchased(value: Boolean) {
        Log.d("TTPRewardedInterImpl", "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
    }

    /**
     * This object has nothing to do when readiness changes. Those events matter only to the
     * external delegate.
     */
    override fun adIsReady() {}
    override fun adIsNotReady() {}

    /**
     * Called from show's UI-thread block right after the ad is handed to the SDK, and it pairs
     * with onClosedWithResult.
     */
    override fun onShown() {
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TTPRewardedInterstitialsImpl::class.simpleName)
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    /**
     * Retries SDK setup, which is skipped while consent is UNKNOWN, and its end callback starts
     * caching.
     */
    override fun onConsentUpdate() {
        Log.d("TTPRewardedInterImpl", "onConsentUpdate")
        initAdmob()
    }

    /**
     * Unwraps the nullable flag and defers to the Boolean overload.
     */
    override fun isReady(force: Boolean?): Boolean {
        return isReady(force!!)
    }

    /**
     * True only if the status is Cached, the device is connected, the popup manager allows a show
     * (or there is none), and either force is set or no-ads was not purchased. For example, with
     * no-ads bought, force false gives false, and force true gives true when the rest holds.
     */
    fun isReady(force: Boolean): Boolean {
        return mStatus === CachingAdStatus.Cached && mConnected && (
                    (mPopupMgr?.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL) ?: true) &&
                            (force || !mNoAdsPurchased))
    }

    override fun onReceivedTTID(ttid: String?) {}

    /**
     * A blank remote key keeps the local one. The default for disableAds is !mEnabled, so a
     * missing flag keeps mEnabled as it is. An empty key or "disable" then forces disabled. Even
     * with null parameters, the wait for remote config ends and caching is attempted.
     */
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d("TTPRewardedInterImpl", "onRemoteConfigReady:parameters=$parameters")
        if (parameters != null) {
            val key = parameters.optString("rewardedInterAdMobKey")
            if (key != null && !key.isBlank())
                mKey = key
            mEnabled = !parameters.optBoolean("disableAds", !mEnabled)
            if (mKey != null) {
                if (mKey!!.isEmpty() || mKey == "disable") mEnabled = false
            }
            if (!mEnabled) Log.v("TTPRewardedInterImpl", "disabling due to remote configuration")
        }
        Log.v("TTPRewardedInterImpl", "onRemoteConfigUpdate: key = $mKey")
        mWaitForRemote = false
        handleCaching()
    }

    /**
     * Unwraps the nullable flag and defers to the Boolean overload.
     */
    override fun show(location: String?, force: Boolean?): Boolean {
        return show(location, force!!)
    }

    /**
     * The location is recorded, and the popup event is closed as not cancelled before the
     * readiness check, so a refused show closes it too.
     */
    fun show(location: String?, force: Boolean): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:show:adNetwork=$mAdNetwork location=$location")
        Log.d("TTPRewardedInterImpl", "show: $location")
        mLocation = location
        endPopupEvent(false)
        return if (!isReady(force)) {
            false
        } else {
            mPopupMgr?.onRequestShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
            // Re-checks the status after onRequestShow. If it is no longer Cached, listeners are
            // told the show failed and the ad is not ready.
            if (mStatus !== CachingAdStatus.Cached) {
                Log.e("TTPRewardedInterImpl", "show:: isLoaded returned false")
                for (listener in mListeners) listener.onShowFailed()
                for (listener in mListeners) listener.adIsNotReady()
                return true
            }
            mAppInfo.getActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    mRewardedInterstitialAd?.show(mAppInfo.getActivity(), this@TTPRewardedInterstitialsImpl)
                    onShown()
                }

            })
            // The status becomes Showing and listeners hear not-ready on the calling thread,
            // before the UI-thread block runs, so a second show is refused at once.
            synchronized(this) { mStatus = CachingAdStatus.Showing }
            for (listener in mListeners) listener.adIsNotReady()
            true
        }
    }

    /**
     * Only records the reward. Delivery happens when dismissAds reports shouldReward.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Log.d(
            "TTPRewardedInterImpl", "onRewarded: rewardItem=${rewardItem.type}" +
                    " amount=${rewardItem.amount}"
        )
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onRewarded:adNetwork=$mAdNetwork rewardItem=${rewardItem.type} amount=${rewardItem.amount}")
        mRewarded = true
    }

    /**
     * Sent once for each load, on the UI thread, just before RewardedInterstitialAd.load.
     */
    private fun sendAdRequestEvent() {
        try {
            val params = JSONObject()
            params.put("adType", "REWARDED_INTERSTITIAL")
            mAnalytics?.logEvent(4L, "adRequest", params, false, true)
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "failed to sendAdRequestEvent to log rewarded interstitial. exception -$e")
            e.printStackTrace()
        }
    }

    private fun sendAdReadyEvent(isReady: Boolean) {
        try {
            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("adType", "REWARDED_INTERSTITIAL")
            params.put("isReady", isReady)
            mAnalytics?.logEvent(4L, "adIsReady", params, false, true)
        } catch (e: JSONException) {
            Log.e("TTPRewardedInterImpl", "failed to sendAdReadyEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * Additional keys overwrite same-named base keys. When the base params are null, the merge
     * does nothing.
     */
    internal fun sendAdShowEvent(targets: Long, additionalParameters: JSONObject?) {
        val params = getAdShowEventParams()
        if (additionalParameters != null) {
            val keys: Iterator<String> = additionalParameters.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                try {
                    params?.put(key, additionalParameters.get(key))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        mAnalytics?.logEvent(targets, "adShow", params, false, true)
    }

    /**
     * Sent from the paid-event listener with the real AdValue.
     */
    internal fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
        mAnalytics?.logEvent(4L, "custom_ad_impression", createFirebaseAdImpressionEvent(adValue), false, true)
    }

    /**
     * Consent is derived as follows. Under-age is true only for UA. consentParam is true for NE
     * and otherwise only for PA. hasConsentDialogState is true for anything but NE. For example,
     * UA gives under-age true, consent false and dialog state true. In a CCPA jurisdiction only
     * consentParam is forwarded, through the CCPA setter.
     */
    internal fun setFyberConsent() {
        val underAgeOfConsent: Boolean = if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UA) {
            Log.v("TTPRewardedInterImpl", "addExtrasToRequest tag_for_under_age_of_consent - YES")
            true
        } else false
        var consentParam = true
        if (mPrivacySettings != null) if (mPrivacySettings.getConsent() != ConsentType.NE) consentParam =
            mPrivacySettings.getConsent() == ConsentType.PA
        var hasConsentDialogState = false
        if (mPrivacySettings != null) if (mPrivacySettings.getConsent() != ConsentType.NE) hasConsentDialogState =
            true

            if (mPrivacySettings != null && mPrivacySettings.isCcpaJurisdiction) {
                TTPForwardConsentRewardedInter.getInstance().setConsentFyberCCPA(consentParam)
            } else {
                TTPForwardConsentRewardedInter.getInstance().setConsentFyber(consentParam, underAgeOfConsent, hasConsentDialogState, mAnalytics)
            }

    }

    /**
     * The child-directed tag is set for CHILDREN or MIXED_CHILDREN audiences and the under-age tag
     * for UA consent. Both are set with the test devices on a copy of the current global request
     * configuration. The same consent values are then forwarded with the version, which defaults
     * to "1.0". With no privacy settings, hasConsentDialogState is true here.
     */
    private fun setGlobalConsentFlags() {
        val tagForChildDirectedTreatment = mPrivacySettings?.getAudienceMode()== AudienceMode.CHILDREN || mPrivacySettings?.getAudienceMode()== AudienceMode.MIXED_CHILDREN
        val tagForUnderAgeOfConsent: Boolean = if (mPrivacySettings?.getConsent() == ConsentType.UA) {
            Log.v("TTPRewardedInterImpl", "addExtrasToRequest tag_for_under_age_of_consent - YES")
            true
        } else false
        Log.v(
            "TTPRewardedInterImpl",
            "addExtrasToRequest tagForChildDirectedTreatment " + if (tagForChildDirectedTreatment) "YES" else "NO"
        )
        val requestConfiguration = MobileAds.getRequestConfiguration()
            .toBuilder().setTagForChildDirectedTreatment(if (tagForChildDirectedTreatment) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE).setTagForUnderAgeOfConsent(
                if (tagForUnderAgeOfConsent) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
            ).setTestDeviceIds(mTestDevices).build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        Log.v(
            "TTPRewardedInterImpl",
            "addExtrasToRequest tagForChildDirectedTreatment " + if (!tagForChildDirectedTreatment) "NO" else "YES"
        )
        var consentParam = true
        if (mPrivacySettings != null) if (mPrivacySettings.getConsent() != ConsentType.NE) consentParam =
            mPrivacySettings.getConsent() == ConsentType.PA
        val version = mPrivacySettings?.version ?: "1.0"
        val hasConsentDialogState = mPrivacySettings?.getConsent() != ConsentType.NE
        val isCCPA = mPrivacySettings?.isCcpaJurisdiction ?: false
        TTPForwardConsentRewardedInter.getInstance().setConsent(mAppInfo.getActivity(), consentParam, tagForUnderAgeOfConsent, version, hasConsentDialogState, mAnalytics, isCCPA)
    }


    /**
     * Pauses other popups and starts the timed rvInterPopupShown event, which show or
     * popupCancelled later closes.
     */
    override fun popupShown() {
        Log.d("TTPRewardedInterImpl", "popupShown: ")
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TTPRewardedInterstitialsImpl::class.simpleName)
        startPopupEvent()
    }

    private fun startPopupEvent() {
        mAnalytics?.logEvent(4L, "rvInterPopupShown", null, true, true)
    }

    /**
     * Undoes popupShown and ends the popup event as cancelled.
     */
    override fun popupCancelled() {
        Log.d("TTPRewardedInterImpl", "popupCancelled: ")
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TTPRewardedInterstitialsImpl::class.simpleName)
        endPopupEvent(true)

    }

    companion object {
        private const val SERVICE_VERSION = "3.3.0.1.2"
    }
}
