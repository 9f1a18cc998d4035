package com.privotec.ttplugins.ttpcore;

/**
 * Counts the sessions of this launch: the launch is session 1, and each return from the
 * background starts the next.
 */
public class TTPSessionMgr {
  public enum SessionState { APP_START, RESUME }

  private int mSessionNumber = 1;

  public synchronized int getSessionNumber() {
    return mSessionNumber;
  }

  synchronized void startNewSession() {
    mSessionNumber++;
  }
}
