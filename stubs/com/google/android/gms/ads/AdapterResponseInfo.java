// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

/** One mediation adapter's answer to a load. */
public class AdapterResponseInfo {
  private final String mAdapterClassName;
  private final long mLatencyMillis;

  public AdapterResponseInfo(String adapterClassName, long latencyMillis) {
    mAdapterClassName = adapterClassName;
    mLatencyMillis = latencyMillis;
  }

  public String getAdapterClassName() {
    return mAdapterClassName;
  }

  public long getLatencyMillis() {
    return mLatencyMillis;
  }
}
