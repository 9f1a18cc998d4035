/*
 * Checks that the ad provider initializer calls init only for the first caller and queues later
 * callers. At the end it tells every queued caller, and it answers callers that arrive after that
 * at once.
 */
package com.privotec.ttplugins.ttpcore.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TTPAdProviderInitializerTest {
  @Test
  fun onlyTheFirstCallerStartsAndEveryCallerHearsTheEnd() {
    // Clears the static singleton by reflection so that an earlier test cannot leave it already
    // started.
    TTPAdProviderInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val initializer = TTPAdProviderInitializer.getInstance()
    val seen = mutableListOf<String>()
    fun caller(name: String) = object : TTPAdProviderInitializer.Listener {
      override fun initCallback() { seen += "init $name" }
      override fun endCallback() { seen += "end $name" }
    }
    initializer.performOnce(caller("a"))
    initializer.performOnce(caller("b"))
    assertEquals(listOf("init a"), seen)
    initializer.onPerformEndCallback()
    initializer.performOnce(caller("c"))
    assertEquals(listOf("init a", "end a", "end b", "end c"), seen)
  }
}
