/*
 * Keeps the given activity so services can fetch it from the map.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

public class TTPAppInfo {
  private final Activity mActivity;

  public TTPAppInfo(Activity activity) {
    mActivity = activity;
  }

  public Activity getActivity() {
    return mActivity;
  }
}
