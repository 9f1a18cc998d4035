/*
 * Answers whether the no-ads item was purchased and accepts purchase listeners.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
  void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

  boolean isNoAdsItemPurchased();
}
