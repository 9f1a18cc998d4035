// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedInterstitialAd extends StandInFullScreenAd {
  private RewardedInterstitialAd(ResponseInfo responseInfo) {
    super(responseInfo);
  }

  public static void load(Context context, String adUnitId, AdRequest request,
      RewardedInterstitialAdLoadCallback callback) {
    load(adUnitId, RewardedInterstitialAd::new, callback);
  }

  public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
    present(rewardListener);
  }
}
