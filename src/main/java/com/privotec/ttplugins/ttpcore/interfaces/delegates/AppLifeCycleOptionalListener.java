package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/**
 * Application life-cycle events from TTPAppLifeCycleMgr; a listener overrides those it needs.
 */
public interface AppLifeCycleOptionalListener {
  /** The cold start: the first activity start of this launch. */
  default void onStart() {
  }

  default void onResume(TTPSessionMgr.SessionState sessionState) {
  }

  default void onPaused() {
  }
}
