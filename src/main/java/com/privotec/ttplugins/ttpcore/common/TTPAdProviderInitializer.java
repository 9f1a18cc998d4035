package com.privotec.ttplugins.ttpcore.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts an ad provider's SDK once for every service that uses it. The first caller's
 * initCallback starts it; every caller gets endCallback once onPerformEndCallback reports it done.
 */
public class TTPAdProviderInitializer {
  public interface Listener {
    void initCallback();

    void endCallback();
  }

  private static TTPAdProviderInitializer sInstance;

  private final List<Listener> mWaiting;
  private boolean mStarted;
  private boolean mEnded;

  private TTPAdProviderInitializer() {
    mWaiting = new ArrayList<>();
  }

  public static synchronized TTPAdProviderInitializer getInstance() {
    if (sInstance == null) {
      sInstance = new TTPAdProviderInitializer();
    }
    return sInstance;
  }

  public synchronized void performOnce(Listener listener) {
    if (mEnded) {
      listener.endCallback();
      return;
    }
    mWaiting.add(listener);
    if (!mStarted) {
      mStarted = true;
      listener.initCallback();
    }
  }

  public void onPerformEndCallback() {
    List<Listener> waiting;
    synchronized (this) {
      mEnded = true;
      waiting = new ArrayList<>(mWaiting);
      mWaiting.clear();
    }
    for (Listener listener : waiting) {
      listener.endCallback();
    }
  }
}
