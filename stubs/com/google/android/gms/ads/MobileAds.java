// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
  private static RequestConfiguration sRequestConfiguration =
      new RequestConfiguration.Builder().build();

  /** Completes on the main looper with one adapter, ready. */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    long start = SystemClock.uptimeMillis();
    StandInFullScreenAd.post(() -> {
      int latency = (int) (SystemClock.uptimeMillis() - start);
      AdapterStatus status = new AdapterStatus(AdapterStatus.State.READY, "Ready", latency);
      listener.onInitializationComplete(
          new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(), status)));
    });
  }

  public static RequestConfiguration getRequestConfiguration() {
    return sRequestConfiguration;
  }

  public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    sRequestConfiguration = requestConfiguration;
  }
}
