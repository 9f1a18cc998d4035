/*
 * Asks for a pause or resume action, naming who sent it.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface PopupNotifier {
  enum Action { PAUSE, RESUME }

  void requestPopupAction(Action action, String sender);
}
