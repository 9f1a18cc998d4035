// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Settings that apply to every later request. */
public class RequestConfiguration {
  public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
  public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
  public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
  public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
  public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
  public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

  private final int mTagForChildDirectedTreatment;
  private final int mTagForUnderAgeOfConsent;
  private final List<String> mTestDeviceIds;

  private RequestConfiguration(Builder builder) {
    mTagForChildDirectedTreatment = builder.mTagForChildDirectedTreatment;
    mTagForUnderAgeOfConsent = builder.mTagForUnderAgeOfConsent;
    mTestDeviceIds = new ArrayList<>(builder.mTestDeviceIds);
  }

  public int getTagForChildDirectedTreatment() {
    return mTagForChildDirectedTreatment;
  }

  public int getTagForUnderAgeOfConsent() {
    return mTagForUnderAgeOfConsent;
  }

  public List<String> getTestDeviceIds() {
    return new ArrayList<>(mTestDeviceIds);
  }

  /**
   * The SDK's copy also carries the max ad content rating, which this stub lacks.
   */
  public Builder toBuilder() {
    return new Builder()
        .setTagForChildDirectedTreatment(mTagForChildDirectedTreatment)
        .setTagForUnderAgeOfConsent(mTagForUnderAgeOfConsent)
        .setTestDeviceIds(mTestDeviceIds);
  }

  public static class Builder {
    private int mTagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
    private int mTagForUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
    private List<String> mTestDeviceIds = new ArrayList<>();

    /**
     * This stub keeps any int; the SDK accepts only -1, 0 or 1 and ignores other values with a
     * warning, as it does for the under-age tag.
     */
    public Builder setTagForChildDirectedTreatment(int tag) {
      mTagForChildDirectedTreatment = tag;
      return this;
    }

    public Builder setTagForUnderAgeOfConsent(int tag) {
      mTagForUnderAgeOfConsent = tag;
      return this;
    }

    public Builder setTestDeviceIds(List<String> testDeviceIds) {
      mTestDeviceIds = new ArrayList<>(testDeviceIds);
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(this);
    }
  }
}
