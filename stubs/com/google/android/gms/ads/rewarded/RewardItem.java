// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
  private final String mType;
  private final int mAmount;

  public RewardItem(String type, int amount) {
    mType = type;
    mAmount = amount;
  }

  public String getType() {
    return mType;
  }

  public int getAmount() {
    return mAmount;
  }
}
