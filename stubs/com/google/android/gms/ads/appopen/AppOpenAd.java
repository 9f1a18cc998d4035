// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInFullScreenAd;

public class AppOpenAd extends StandInFullScreenAd {
  public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

  public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
  }

  private AppOpenAd(ResponseInfo responseInfo) {
    super(responseInfo);
  }

  public static void load(Context context, String adUnitId, AdRequest request, int orientation,
      AppOpenAdLoadCallback callback) {
    load(adUnitId, AppOpenAd::new, callback);
  }

  public void show(Activity activity) {
    present(null);
  }
}
