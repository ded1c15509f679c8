/*
 * Builds MainActivity from the launcher intent and checks that the Capacitor bridge has the
 * plugin, the WebView settings the page needs, and the BGScanflowNative interface. The second test
 * calls each scanner callback from a background thread. It then checks that the page event is
 * evaluated only after the main looper runs, which shows the callbacks are posted to the UI
 * thread.
 */
package com.weltefen.app

import android.os.Looper
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsTheBridgeWithThePluginAndTheScannerInterface() {
    // Must run before the activity is built.
    Device.setUp()
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val bridge = activity.bridge
    assertNotNull(bridge.getPlugin("DadHealthConnect"))
    val settings = bridge.webView.settings
    assertTrue(settings.javaScriptEnabled)
    assertTrue(settings.domStorageEnabled)
    assertEquals(false, settings.mediaPlaybackRequiresUserGesture)
    assertNotNull(shadowOf(bridge.webView).getJavascriptInterface("BGScanflowNative"))
    println("MainActivity is up: ${bridge.webView.url}")
  }

  @Test
  fun scannerCallbacksAreDispatchedToThePageOnTheUiThread() {
    Device.setUp()
    val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge.webView
    val scanner = shadowOf(webView).getJavascriptInterface("BGScanflowNative")
    val messages = mapOf(
      "onRequestClose" to null, "onSuccess" to """{"weight":72.5}""", "onError" to "camera denied",
      "onStartProcessingScannedImages" to "", "onModelLoadStatusChange" to "loaded"
    )
    for ((method, message) in messages) {
      // The WebView calls the interface on a thread of its own.
      thread { scanner.javaClass.getMethod(method, String::class.java).invoke(scanner, message) }.join()
      // A null message is sent as "{}". Quotes are escaped to fit inside the script's string
      // literal, so {"weight":72.5} becomes {\"weight\":72.5}.
      val text = (message ?: "{}").replace("\"", "\\\"")
      val script = "window.dispatchEvent(new CustomEvent('dad-bodygram-native',{detail:{method:\"$method\",message:\"$text\"}}));"
      // The script has not run yet, so the callback only posted it.
      assertNotEquals(script, shadowOf(webView).lastEvaluatedJavascript)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(script, shadowOf(webView).lastEvaluatedJavascript)
    }
  }
}
