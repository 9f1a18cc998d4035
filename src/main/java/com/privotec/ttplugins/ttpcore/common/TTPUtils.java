/*
 * Stateless static helpers shared by the ad services. They read device connectivity, turn AdMob
 * and version values into short strings, and send one analytics event with adapter load latencies.
 * Nothing is kept between calls.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.AdValue;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUtils {
  private static final String TAG = "TTPUtils";
  private static final String MEDIATION_PACKAGE = "mediation.";

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network this is null, which counts as offline.
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  /** The first three dot-separated parts: 3.3.0.1.2 gives 3.3.0. */
  public static String parseServiceVersion(String version) {
    // split takes a regex, so the dot is escaped; a version without dots comes back unchanged.
    String[] parts = version.split("\\.");
    StringBuilder result = new StringBuilder(parts[0]);
    // Takes at most three parts, so 4.1 keeps both of its parts and gives 4.1.
    for (int i = 1; i < Math.min(3, parts.length); i++) {
      result.append('.').append(parts[i]);
    }
    return result.toString();
  }

  public static String convertPrecisionType(int precisionType) {
    switch (precisionType) {
      case AdValue.PrecisionType.ESTIMATED:
        return "ESTIMATED";
      case AdValue.PrecisionType.PUBLISHER_PROVIDED:
        return "PUBLISHER_PROVIDED";
      case AdValue.PrecisionType.PRECISE:
        return "PRECISE";
      // Any int outside the three AdMob constants gives UNKNOWN.
      default:
        return "UNKNOWN";
    }
  }

  /**
   * The network's name in an AdMob mediation adapter's class name: the package part after
   * "mediation.", so com.google.ads.mediation.admob.AdMobAdapter gives admob. Null when there is
   * none.
   */
  public static String convertAdMobMedName(String adapterClassName) {
    if (adapterClassName == null) {
      return null;
    }
    // Only the first occurrence counts, so the name is taken after the first mediation. in the
    // string.
    int start = adapterClassName.indexOf(MEDIATION_PACKAGE);
    if (start < 0) {
      return null;
    }
    String name = adapterClassName.substring(start + MEDIATION_PACKAGE.length());
    int end = name.indexOf('.');
    // With no dot after the name, the rest of the string is the name: a.mediation.foo gives foo.
    return end < 0 ? name : name.substring(0, end);
  }

  /** Logs one event with the ad type and the load latency of each adapter that answered. */
  public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterLatencies,
      Analytics analytics) {
    // Without analytics, nothing is built or sent.
    if (analytics == null) {
      return;
    }
    JSONObject params = new JSONObject();
    try {
      params.put("adType", adType);
      for (Pair<String, Long> adapterLatency : adapterLatencies) {
        // Each adapter name becomes a key holding its latency; a repeated name overwrites the
        // earlier value.
        params.put(adapterLatency.first, adapterLatency.second);
      }
    } catch (JSONException e) {
      // On a JSON error the event is still logged, carrying whatever was put before the error.
      Log.e(TAG, "sendAdLoadedInfo: can't create event params", e);
    }
    // Not timed, and flagged ttpInternal through the five-argument overload.
    analytics.logEvent(4L, "adLoadedInfo", params, false, true);
  }
}
