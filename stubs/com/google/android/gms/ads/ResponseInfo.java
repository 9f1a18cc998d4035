// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

import java.util.List;

/** What served a loaded ad. */
public class ResponseInfo {
  private final String mMediationAdapterClassName;
  private final List<AdapterResponseInfo> mAdapterResponses;

  public ResponseInfo(String mediationAdapterClassName, List<AdapterResponseInfo> adapterResponses) {
    mMediationAdapterClassName = mediationAdapterClassName;
    mAdapterResponses = adapterResponses;
  }

  public String getMediationAdapterClassName() {
    return mMediationAdapterClassName;
  }

  public List<AdapterResponseInfo> getAdapterResponses() {
    return mAdapterResponses;
  }
}
