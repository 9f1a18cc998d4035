// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
  private final Map<String, AdapterStatus> mAdapterStatusMap;

  public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
    mAdapterStatusMap = adapterStatusMap;
  }

  public Map<String, AdapterStatus> getAdapterStatusMap() {
    return mAdapterStatusMap;
  }
}
