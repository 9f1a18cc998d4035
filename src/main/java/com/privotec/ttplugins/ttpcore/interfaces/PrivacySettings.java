/*
 * The player's privacy state: consent as a type and as a string, audience mode, CCPA jurisdiction
 * and do-not-sell mode, a version string, and listeners told before the consent form is shown.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public interface PrivacySettings {
  interface ConsentFormListener {
    void onConsentFormWillBeShown();
  }

  ConsentType getConsent();

  /** The consent as ConsentType.fromString reads it. */
  String getConsentStr();

  AudienceMode getAudienceMode();

  boolean isCcpaJurisdiction();

  boolean isCcpaDoNotSellMode();

  String getVersion();

  void addConsentFormListener(ConsentFormListener listener);
}
