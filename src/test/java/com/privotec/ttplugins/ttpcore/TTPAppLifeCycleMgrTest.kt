/*
 * Checks that the lifecycle manager reports one start, a RESUME for each resumed activity and a
 * pause for each pause. An APP_START and a new session come only after every started activity has
 * stopped and one starts again.
 */
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TTPAppLifeCycleMgrTest {
  @Test
  fun coldStartOnceThenAppStartOnlyAfterEveryActivityStopped() {
    val sessions = TTPSessionMgr()
    val seen = mutableListOf<String>()
    TTPAppLifeCycleMgr(RuntimeEnvironment.getApplication(), sessions).register(object : AppLifeCycleOptionalListener {
      override fun onStart() { seen += "start" }
      override fun onResume(sessionState: TTPSessionMgr.SessionState) { seen += "$sessionState" }
      override fun onPaused() { seen += "paused" }
    })
    val first = Robolectric.buildActivity(Activity::class.java).setup()
    val second = Robolectric.buildActivity(Activity::class.java).setup()
    // Stopping one of two activities leaves the app in the foreground, so the session count stays
    // at 1.
    first.pause().stop()
    assertEquals(1, sessions.sessionNumber)
    second.pause().stop()
    first.start().resume()
    assertEquals(listOf("start", "RESUME", "RESUME", "paused", "paused", "APP_START"), seen)
    assertEquals(2, sessions.sessionNumber)
  }
}
