/*
 * Registers listeners for the ttid and for consent updates.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTIDProvider {
  interface Listener {
    void onConsentUpdate();

    void onReceivedTTID(String ttid);
  }

  void registerToTTID(Listener listener);
}
