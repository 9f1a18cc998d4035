// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.Collections;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * What the stand-in's full-screen ads share. An ad unit id of the form ca-app-pub-DIGITS/DIGITS
 * loads an ad served by AdMob's adapter; any other id fails. Showing reports the ad shown, one
 * paid event, the reward where there is one, then the player's close; a second show fails. Every
 * callback is posted to the main looper.
 */
public abstract class StandInFullScreenAd {
  static final String DOMAIN = "com.google.android.gms.ads";
  private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
  private static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

  private final ResponseInfo mResponseInfo;
  private FullScreenContentCallback mFullScreenContentCallback;
  private OnPaidEventListener mOnPaidEventListener;
  private boolean mShown;

  protected StandInFullScreenAd(ResponseInfo responseInfo) {
    mResponseInfo = responseInfo;
  }

  static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }

  protected static <AdT> void load(String adUnitId, Function<ResponseInfo, AdT> newAd,
      AdLoadCallback<AdT> callback) {
    long start = SystemClock.uptimeMillis();
    boolean valid = adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches();
    post(() -> {
      if (!valid) {
        callback.onAdFailedToLoad(
            new LoadAdError(1, "Invalid ad unit id: " + adUnitId, DOMAIN, null));
        return;
      }
      long latency = SystemClock.uptimeMillis() - start;
      callback.onAdLoaded(newAd.apply(new ResponseInfo(ADMOB_ADAPTER,
          Collections.singletonList(new AdapterResponseInfo(ADMOB_ADAPTER, latency)))));
    });
  }

  protected void present(OnUserEarnedRewardListener rewardListener) {
    boolean shownBefore = mShown;
    mShown = true;
    post(() -> {
      FullScreenContentCallback callback = mFullScreenContentCallback;
      if (shownBefore) {
        if (callback != null) {
          callback.onAdFailedToShowFullScreenContent(
              new AdError(2, "The ad has already been shown.", DOMAIN));
        }
        return;
      }
      if (callback != null) {
        callback.onAdShowedFullScreenContent();
      }
      if (mOnPaidEventListener != null) {
        mOnPaidEventListener.onPaidEvent(
            new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 12000L));
      }
      if (rewardListener != null) {
        rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
      }
      if (callback != null) {
        post(callback::onAdDismissedFullScreenContent);
      }
    });
  }

  public ResponseInfo getResponseInfo() {
    return mResponseInfo;
  }

  public FullScreenContentCallback getFullScreenContentCallback() {
    return mFullScreenContentCallback;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    mFullScreenContentCallback = callback;
  }

  public OnPaidEventListener getOnPaidEventListener() {
    return mOnPaidEventListener;
  }

  public void setOnPaidEventListener(OnPaidEventListener listener) {
    mOnPaidEventListener = listener;
  }
}
