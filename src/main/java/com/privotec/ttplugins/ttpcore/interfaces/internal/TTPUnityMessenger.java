package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * Sends a message to a method of the Unity side of the game.
 */
public interface TTPUnityMessenger {
  void unitySendMessage(String method, String message);
}
