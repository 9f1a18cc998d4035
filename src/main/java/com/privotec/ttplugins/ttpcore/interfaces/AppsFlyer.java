/*
 * Reports one ad view's revenue, currency and ad type.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface AppsFlyer {
  void reportAdView(float revenue, String currency, String adType);
}
