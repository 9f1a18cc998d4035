/*
 * Turns per-activity callbacks into app-wide events for registered listeners. The first activity
 * start the manager sees is the cold start and triggers onStart. A later start while no activity
 * is started is a return from the background: it bumps the session number and marks the next
 * resume as APP_START rather than RESUME. Every pause is forwarded, while create, save and destroy
 * are only logged.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the activities' life cycle into the application's: the cold start, a return from the
 * background (a new session, resumed as APP_START), plain resumes and pauses.
 */
public class TTPAppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
  private static final String TAG = "TTPAppLifeCycleMgr";

  private final TTPSessionMgr mSessionMgr;
  private final List<AppLifeCycleOptionalListener> mListeners = new ArrayList<>();
  /**
   * Activities started and not yet stopped; 0 after the first start means the app is in the
   * background.
   */
  private int mStartedActivities;
  private boolean mColdStartDone;
  /**
   * Set by a return from the background and cleared by the next resume, so only one resume reports
   * APP_START.
   */
  private boolean mAppStartPending;

  public TTPAppLifeCycleMgr(Application application, TTPSessionMgr sessionMgr) {
    mSessionMgr = sessionMgr;
    application.registerActivityLifecycleCallbacks(this);
  }

  public void register(AppLifeCycleOptionalListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Example: start A is the cold start (count 1); stop A gives 0; start A again sees 0, so
    // session 2 begins and the following resume reports APP_START.
    if (!mColdStartDone) {
      mColdStartDone = true;
      for (AppLifeCycleOptionalListener listener : mListeners) {
        listener.onStart();
      }
    } else if (mStartedActivities == 0) {
      mSessionMgr.startNewSession();
      mAppStartPending = true;
    }
    mStartedActivities++;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    TTPSessionMgr.SessionState state =
        mAppStartPending ? TTPSessionMgr.SessionState.APP_START : TTPSessionMgr.SessionState.RESUME;
    mAppStartPending = false;
    for (AppLifeCycleOptionalListener listener : mListeners) {
      listener.onResume(state);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    for (AppLifeCycleOptionalListener listener : mListeners) {
      listener.onPaused();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    mStartedActivities--;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    Log.d(TAG, "onActivityCreated: " + activity.getLocalClassName());
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    Log.d(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    Log.d(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
  }
}
