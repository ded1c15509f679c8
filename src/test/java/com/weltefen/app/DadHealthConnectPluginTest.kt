/*
 * Drives the DadHealthConnect plugin through the JavaScript bridge the page itself uses, with a
 * stub Health Connect service beneath the real client, and checks the JSON each plugin method
 * answers. Each test lazily builds one MainActivity. The call helper posts a message with a fresh
 * callback id, pumps the main looper until the bridge evaluates a fromNative script carrying that
 * id, and then parses it. Records go through the real HealthConnectClient into the stub's memory.
 * They are timed in hours from the start of a fixed day, so readDaily's totals can be worked out
 * by hand. HealthConnectService.install must come before any insert or grant, and it empties the
 * store.
 */
package com.weltefen.app

import android.content.pm.PackageManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import com.getcapacitor.MessageHandler
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.Device
import stubs.HealthConnectService

@RunWith(RobolectricTestRunner::class)
class DadHealthConnectPluginTest {
  private val prefix = "android.permission.health."
  /**
   * The seven read permissions. getStatus must report them in sorted order, and the permission
   * request must contain them as a set.
   */
  private val all = listOf("STEPS", "DISTANCE", "EXERCISE", "ACTIVE_CALORIES_BURNED", "SLEEP", "RESTING_HEART_RATE", "HEART_RATE_VARIABILITY")
    .map { prefix + "READ_$it" }
  private val zone = ZoneId.systemDefault()
  /**
   * A fixed day rather than today, so the records and expected totals do not depend on when the
   * tests run.
   */
  private val day = LocalDate.of(2026, 3, 10)
  /**
   * Lazy so that Device.setUp runs before the first activity is built, and only in tests that use
   * the bridge. Every call within one test shares this activity and its bridge.
   */
  private val activity by lazy {
    Device.setUp()
    Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }
  /**
   * Gives each posted message its own callbackId, so the reply to an earlier call in the same test
   * is not taken for the current one.
   */
  private var calls = 0

  /** Hours from the start of the test day, in the device's zone. */
  private fun at(hours: Double): Instant = day.atStartOfDay(zone).toInstant().plusSeconds((hours * 3600).toLong())

  /**
   * runBlocking because insertRecords suspends. The records travel through HealthConnectManager to
   * the binder that install registered.
   */
  private fun insert(vararg records: Record) = runBlocking {
    HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication()).insertRecords(records.toList())
  }

  /**
   * The record builders use null zone offsets and manual-entry metadata, and place every time with
   * at.
   */
  private fun steps(from: Double, to: Double, count: Long) =
    StepsRecord(at(from), null, at(to), null, count, Metadata.manualEntry())
  private fun distance(from: Double, to: Double, km: Double) =
    DistanceRecord(at(from), null, at(to), null, Length.kilometers(km), Metadata.manualEntry())
  private fun calories(from: Double, to: Double, kcal: Double) =
    ActiveCaloriesBurnedRecord(at(from), null, at(to), null, Energy.kilocalories(kcal), Metadata.manualEntry())
  private fun exercise(from: Double, to: Double, type: Int) =
    ExerciseSessionRecord(at(from), null, at(to), null, Metadata.manualEntry(), type, exerciseRoute = null)
  private fun sleep(from: Double, to: Double) = SleepSessionRecord(at(from), null, at(to), null, Metadata.manualEntry())
  /**
   * Instant records sit at a single point, which is unlike the interval records above.
   */
  private fun resting(hour: Double, bpm: Long) = RestingHeartRateRecord(at(hour), null, bpm, Metadata.manualEntry())
  private fun hrv(hour: Double, ms: Double) = HeartRateVariabilityRmssdRecord(at(hour), null, ms, Metadata.manualEntry())

  /** Calls the plugin as the page's Capacitor does and returns what the bridge sends back. */
  private fun call(method: String, options: String = "{}", answered: () -> Unit = {}): JSONObject {
    val id = "${++calls}"
    val webView = activity.bridge.webView
    // Capacitor registers this interface with the WebView. Posting the message JSON to it is how
    // the page's runtime invokes a plugin method.
    val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    bridge.postMessage("""{"type":"message","callbackId":"$id","pluginId":"DadHealthConnect","methodName":"$method","options":$options}""")
    // The plugin may answer from another thread, so each round of the loop idles the main looper,
    // runs the hook, checks the last script and sleeps 5 ms, for up to 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      // The hook runs on every round so a test can act on what the call opened, such as the
      // permission screen, before any reply exists.
      answered()
      val js = shadowOf(webView).lastEvaluatedJavascript ?: ""
      // The reply is a fromNative(...) call, and the text between the first "fromNative(" and the
      // last ")" is its JSON argument.
      if (js.contains("\"callbackId\":\"$id\"")) return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
      Thread.sleep(5)
    }
    throw AssertionError("no answer to $method")
  }

  /**
   * dayKey defaults to the test day in ISO form.
   */
  private fun readDaily(dayKey: String = day.toString()) = call("readDaily", """{"dayKey":"$dayKey"}""")

  /**
   * Keeps the array's order, so the assertions below check order as well as content.
   */
  private fun strings(json: JSONObject, key: String) = json.getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }

  /** A device without Health Connect: the service that an earlier test registered is withdrawn. */
  private fun withoutHealthConnect() = ShadowServiceManager.setServiceAvailability("healthconnect", false)

  @Test
  fun getStatusReportsAvailabilityAndTheGrantedRequestedPermissions() {
    withoutHealthConnect()
    val without = call("getStatus").getJSONObject("data")
    assertEquals("unavailable", without.getString("status"))
    assertFalse(without.getBoolean("available") || without.getBoolean("allGranted") || without.getBoolean("anyGranted"))
    // The requested list is reported even when the service is absent.
    assertEquals(all.sorted(), strings(without, "requestedPermissions"))

    HealthConnectService.install()
    HealthConnectService.grant(prefix + "READ_STEPS", prefix + "READ_SLEEP")
    val with = call("getStatus").getJSONObject("data")
    assertEquals("available", with.getString("status"))
    assertTrue(with.getBoolean("available") && with.getBoolean("anyGranted"))
    assertFalse(with.getBoolean("allGranted"))
    // Only granted permissions appear in this list, in sorted order, so SLEEP comes before STEPS.
    assertEquals(listOf(prefix + "READ_SLEEP", prefix + "READ_STEPS"), strings(with, "grantedPermissions"))
  }

  @Test
  fun requestPermissionsAsksForTheSevenAndResolvesWhatWasGranted() {
    withoutHealthConnect()
    assertEquals("Health Connect is not available on this device", call("requestPermissions").getJSONObject("error").getString("message"))

    HealthConnectService.install()
    val granted = listOf(prefix + "READ_STEPS", prefix + "READ_EXERCISE")
    var shown = false
    val answer = call("requestPermissions") {
      // Health Connect's screen: the user grants two of the seven, and the screen returns.
      val request = shadowOf(activity).lastRequestedPermission
      // The request stays null until the plugin launches it. The shown flag makes sure the result
      // is delivered once, even though the hook runs on every poll round.
      if (request == null || shown) return@call
      shown = true
      assertEquals(all.toSet(), request.requestedPermissions.toSet())
      // The grant flags are set before the result is delivered, so the package manager state the
      // plugin reads afterwards matches the results array.
      HealthConnectService.grant(*granted.toTypedArray())
      val results = request.requestedPermissions.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }.getJSONObject("data")
    assertEquals(granted.sorted(), strings(answer, "grantedPermissions"))
    assertTrue(answer.getBoolean("anyGranted"))
    assertFalse(answer.getBoolean("allGranted"))
  }

  @Test
  fun openSettingsOpensHealthConnectsPermissionScreenForThisPackage() {
    assertTrue(call("openSettings").getBoolean("success"))
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // This is the settings action, and the package extra limits the screen to this app.
    assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", intent.action)
    assertEquals("com.weltefen.app", intent.getStringExtra("android.intent.extra.PACKAGE_NAME"))
  }

  @Test
  fun readDailySummarisesTheDayFromTheStoredRecords() {
    HealthConnectService.install()
    HealthConnectService.grant(*all.toTypedArray())
    // The 700 steps fall between 23:00 and 23:30 the evening before, so they are left out: 1000 +
    // 2500 = 3500. Distance is 1.2 + 3.0 = 4.2 km.
    insert(
      steps(8.0, 9.0, 1000), steps(12.0, 13.0, 2500), steps(-1.0, -0.5, 700),
      distance(8.0, 8.5, 1.2), distance(18.0, 18.5, 3.0),
      calories(8.0, 9.0, 120.5), calories(18.0, 19.0, 80.27),
      resting(7.0, 58), resting(20.0, 62),
      // Two overlapping walks (08:00 to 09:00 merged) and a run.
      exercise(8.0, 8.67, ExerciseSessionRecord.EXERCISE_TYPE_WALKING),
      exercise(8.33, 9.0, ExerciseSessionRecord.EXERCISE_TYPE_WALKING),
      exercise(18.0, 18.75, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
      // Kept by their end: the night from the evening before and a nap; not the night ending tomorrow.
      sleep(-1.5, 6.5), sleep(14.0, 14.5), sleep(23.0, 31.0),
      hrv(3.0, 42.0), hrv(4.0, 47.0)
    )
    val data = readDaily().getJSONObject("data")
    assertEquals(day.toString(), data.getString("dayKey"))
    assertEquals(3500, data.getLong("steps"))
    assertEquals(4.2, data.getDouble("distanceKm"), 1e-9)
    assertEquals(60.0, data.getDouble("walkingMinutes"), 0.0)
    // Only the 1.2 km record falls inside the merged walk. The 3.0 km record falls during the run.
    assertEquals(1.2, data.getDouble("walkingDistanceKm"), 1e-9)
    // The calories add up to 120.5 + 80.27 = 200.77, which is reported as 200.8, so the value is
    // rounded to one decimal.
    assertEquals(200.8, data.getDouble("activeCaloriesKcal"), 0.0)
    // The night from 22:30 to 06:30 gives 480 minutes and the nap adds 30, for 510. The night from
    // 23:00 to 07:00 ends the next day, so it is dropped.
    assertEquals(510, data.getLong("sleepMinutes"))
    // The walks span 08:00 to 08:40:12 and 08:19:48 to 09:00, which merge to 60 minutes. The
    // 45-minute run makes 105. Sessions are counted before merging, giving 3.
    assertEquals(105, data.getLong("exerciseMinutes"))
    assertEquals(3, data.getInt("exerciseSessions"))
    // (58 + 62) / 2 = 60 and (42 + 47) / 2 = 44.5.
    assertEquals(60.0, data.getDouble("restingHeartRateBpm"), 0.0)
    assertEquals(44.5, data.getDouble("hrvMs"), 0.0)
    // With every permission granted, this fixed order is the full list.
    assertEquals(
      listOf("steps", "distance", "walking", "walking_distance", "active_calories", "sleep", "exercise", "resting_heart_rate", "hrv"),
      strings(data, "dataTypes")
    )
    // Throws, and so fails the test, unless syncedAt is an ISO-8601 instant.
    Instant.parse(data.getString("syncedAt"))
  }

  @Test
  fun readDailyRejectsBadDayKeysMissingPermissionsAndAMissingService() {
    withoutHealthConnect()
    assertEquals("Health Connect is not available on this device", readDaily().getJSONObject("error").getString("message"))
    HealthConnectService.install()
    // The service is present here but nothing is granted. The format error still wins, so the day
    // key is checked before permissions.
    assertEquals("dayKey must use YYYY-MM-DD format", readDaily("10/03/2026").getJSONObject("error").getString("message"))
    assertEquals("Grant at least one Health Connect permission before syncing", readDaily().getJSONObject("error").getString("message"))
  }

  @Test
  fun readDailyCountsTypesWithoutPermissionAsZeroAndLeavesOutHeartDataWithoutRecords() {
    HealthConnectService.install()
    HealthConnectService.grant(prefix + "READ_STEPS", prefix + "READ_RESTING_HEART_RATE", prefix + "READ_HEART_RATE_VARIABILITY")
    insert(steps(8.0, 9.0, 1000), distance(8.0, 8.5, 1.2), exercise(8.0, 9.0, ExerciseSessionRecord.EXERCISE_TYPE_WALKING))
    val data = readDaily().getJSONObject("data")
    assertEquals(1000, data.getLong("steps"))
    assertEquals(0.0, data.getDouble("distanceKm"), 0.0)
    assertEquals(0.0, data.getDouble("walkingMinutes"), 0.0)
    assertEquals(0, data.getInt("exerciseSessions"))
    assertFalse(data.has("restingHeartRateBpm") || data.has("hrvMs"))
    assertEquals(listOf("steps", "resting_heart_rate", "hrv"), strings(data, "dataTypes"))
    // Without a dayKey the day is today.
    assertEquals(LocalDate.now().toString(), call("readDaily").getJSONObject("data").getString("dayKey"))
  }

  @Test
  fun readDailyMergesExerciseClampedToTheDayAndReadsEveryPage() {
    HealthConnectService.install()
    HealthConnectService.grant(prefix + "READ_EXERCISE", prefix + "READ_HEART_RATE_VARIABILITY")
    // Merged, the sessions run from 10:00 to 11:30 (90 minutes), plus 23:30 to midnight after
    // clamping (30 minutes), for 120. All four sessions count.
    insert(
      // One session inside another, one that touches its end, and one that runs past midnight.
      exercise(10.0, 11.0, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
      exercise(10.25, 10.5, ExerciseSessionRecord.EXERCISE_TYPE_WALKING),
      exercise(11.0, 11.5, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
      exercise(23.5, 24.5, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING)
    )
    // More HRV readings than one page holds: the last page lifts the mean from 40 to 40.1.
    insert(*Array(1000) { hrv(1.0 + it / 3600.0, 40.0) }, hrv(23.0, 190.0))
    val data = readDaily().getJSONObject("data")
    assertEquals(120, data.getLong("exerciseMinutes"))
    assertEquals(4, data.getInt("exerciseSessions"))
    // Only the 10:15 to 10:30 walk counts as walking, even though it lies inside the run.
    assertEquals(15.0, data.getDouble("walkingMinutes"), 0.0)
    assertEquals(40.1, data.getDouble("hrvMs"), 0.0)
  }
}
