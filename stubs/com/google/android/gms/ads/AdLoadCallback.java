// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

/** The result of one load, posted to the main looper. */
public abstract class AdLoadCallback<AdT> {
  public abstract void onAdLoaded(AdT ad);

  public abstract void onAdFailedToLoad(LoadAdError loadAdError);
}
