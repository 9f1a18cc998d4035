/*
 * An example game activity builds the service manager in onCreate from a JSON config with a test
 * device and one AdMob key for each of the open-ads and rewarded-interstitial sections. It then
 * registers a receiver that prints the callbacks it listens for. The Robolectric test drives that
 * activity through a cold start, a connectivity broadcast, a rewarded interstitial request, and a
 * trip to the background and back, calling settle after each step so that posted work runs before
 * the next step.
 */
package com.privotec.ttplugins.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A game's activity: it starts the services in onCreate and prints every callback that the
 * services broadcast to it.
 */
class ExampleActivity : Activity() {
  /**
   * Set in onCreate; the test reads it only after setup(), which has run onCreate by then.
   */
  lateinit var mServices: TTPServiceManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val config = JSONObject()
      .put("testDevices", JSONArray().put("EXAMPLE-TEST-DEVICE"))
      .put("openads", JSONObject().put("appOpenAdMobKey", "ca-app-pub-1234567890123456/1111111111"))
      .put("rewardedInterstitials",
        JSONObject().put("rewardedInterAdMobKey", "ca-app-pub-1234567890123456/2222222222"))
    mServices = TTPServiceManager(this, config)

    val filter = IntentFilter()
    // OnOpenAdsLoaded is not in this list, so that callback is sent but not printed here.
    for (method in listOf("OnOpenAdsShowLoadingScreen", "OnOpenAdsCloseLoadingScreen", "OnOpenAdsShown",
        "OnOpenAdsShowFailed", "OnOpenAdsClosed", "OnRewardedInterstitialsReady",
        "OnRewardedInterstitialsNotReady", "OnRewardedInterstitialsShown",
        "OnRewardedInterstitialsShowFailed", "OnRewardedInterstitialsClosed")) {
      // Both native delegates define the same prefix text, so this one constant also matches the
      // rewarded-interstitial actions.
      filter.addAction(TTPNativeOpenAdsDelegate.ACTION_PREFIX + method)
    }
    // RECEIVER_NOT_EXPORTED pairs with the delegates' package-targeted broadcasts, so only this
    // app's own callbacks arrive.
    registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // Strips the prefix back to the Unity method name; the message is empty for most
        // callbacks, JSON text or empty for the closed ones, and true or false for
        // OnOpenAdsCloseLoadingScreen.
        val method = intent.action!!.removePrefix(TTPNativeOpenAdsDelegate.ACTION_PREFIX)
        println("$method ${intent.getStringExtra(TTPNativeOpenAdsDelegate.EXTRA_MESSAGE)}")
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED)
  }
}

/** Runs the example under Robolectric: mvn -B -q test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @Test
  fun run() {
    println("-- cold start")
    // setup() runs create, start and resume in order. The lifecycle manager is registered inside
    // onCreate, so it sees the start that follows as the cold start.
    val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    val activity = controller.get()
    // The system reports the network once the app is up.
    activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    settle()

    println("-- the player asks for a rewarded interstitial")
    val rewarded = activity.mServices.getService(RewardedInterstitials::class.java)
    println("show(\"example\", false) returned ${rewarded.show("example", false)}")
    settle()

    println("-- to the background and back")
    // Stopping the only activity drops the started count to 0. The start that follows then begins
    // session 2, and the resume after it is reported as APP_START.
    controller.pause().stop()
    controller.start().resume()
    settle()
  }

  /** Lets posted callbacks and the services' UI-thread posts from other threads run. */
  private fun settle() {
    // Each round advances the main looper clock by one second, then sleeps 200 ms in real time so
    // that work on other threads can post back.
    repeat(3) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      Thread.sleep(200)
    }
  }
}
