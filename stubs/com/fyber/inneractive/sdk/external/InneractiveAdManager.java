// Stand-in for the Fyber SDK, which no registry here serves: it keeps the privacy settings it is given.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
  private static Boolean sGdprConsent;
  private static String sUSPrivacyString;

  public static void setGdprConsent(boolean consent) {
    sGdprConsent = consent;
  }

  public static void clearGdprConsentData() {
    sGdprConsent = null;
  }

  public static void setUSPrivacyString(String privacyString) {
    sUSPrivacyString = privacyString;
  }

  /** The GDPR consent given, or null when none is held. */
  public static Boolean getGdprConsent() {
    return sGdprConsent;
  }

  public static String getUSPrivacyString() {
    return sUSPrivacyString;
  }
}
