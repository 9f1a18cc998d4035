package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * A trail of what the services did, kept in the log under its own tag.
 */
public class TTPBreadCrumbs {
  private static final String TAG = "TTPBreadCrumbs";

  public static void writeBreadCrumb(String crumb) {
    Log.i(TAG, crumb);
  }
}
