/*
 * Bridges Android Health Connect to a Capacitor web layer. It reports availability and grant
 * state, opens the system permission screen, opens settings, and builds a one-day health summary.
 * Every call except openSettings first checks the SDK status synchronously. `requestedPermissions`
 * is shared by all of them: it is both what gets requested and the filter applied to whatever the
 * system reports as granted. Suspending Health Connect calls run on `scope`, which is cancelled in
 * `handleOnDestroy`. `readDaily` rejects until at least one permission from the set has been
 * granted.
 */
package com.weltefen.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The name given here is the plugin name the JavaScript side uses to reach these methods.
 */
@CapacitorPlugin(name = "DadHealthConnect")
class DadHealthConnectPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed launch from cancelling other calls' coroutines, and the IO
   * dispatcher keeps the suspending Health Connect reads off the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Seven read permissions. Granted permissions outside this set are dropped from every report, so
   * the JavaScript side only ever sees these seven strings.
   */
  private val requestedPermissions = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(DistanceRecord::class),
    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
    HealthPermission.getReadPermission(SleepSessionRecord::class),
    HealthPermission.getReadPermission(RestingHeartRateRecord::class),
    HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
  )

  private fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

  /**
   * Only two SDK states get their own names. Every other status, including plain unavailability,
   * maps to "unavailable".
   */
  private fun statusName(status: Int): String = when (status) {
    HealthConnectClient.SDK_AVAILABLE -> "available"
    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
    else -> "unavailable"
  }

  /**
   * Sorting gives a stable order in the returned array, whatever order the Set iterates in.
   */
  private fun permissionArray(values: Set<String>): JSArray = JSArray().apply {
    values.sorted().forEach { put(it) }
  }

  @PluginMethod
  fun getStatus(call: PluginCall) {
    val status = sdkStatus()
    // An unavailable SDK resolves rather than rejects. The result has the same keys as the
    // available case, so callers can read one shape either way.
    if (status != HealthConnectClient.SDK_AVAILABLE) {
      call.resolve(JSObject().apply {
        put("status", statusName(status))
        put("available", false)
        put("allGranted", false)
        put("anyGranted", false)
        put("grantedPermissions", JSArray())
        put("requestedPermissions", permissionArray(requestedPermissions))
      })
      return
    }

    // Getting granted permissions is a suspend call, so the call is resolved from this background
    // coroutine instead of the calling thread.
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        call.resolve(JSObject().apply {
          put("status", statusName(status))
          put("available", true)
          // allGranted needs all seven permissions, while anyGranted needs just one. With only
          // steps granted: allGranted is false, anyGranted is true and grantedPermissions holds
          // one string.
          put("allGranted", granted.containsAll(requestedPermissions))
          put("anyGranted", granted.intersect(requestedPermissions).isNotEmpty())
          put("grantedPermissions", permissionArray(granted.intersect(requestedPermissions)))
          put("requestedPermissions", permissionArray(requestedPermissions))
        })
      } catch (exception: Exception) {
        call.reject("Unable to check Health Connect permissions", exception)
      }
    }
  }

  @PluginMethod
  override fun requestPermissions(call: PluginCall) {
    if (sdkStatus() != HealthConnectClient.SDK_AVAILABLE) {
      call.reject("Health Connect is not available on this device")
      return
    }

    try {
      val contract = PermissionController.createRequestPermissionResultContract()
      startActivityForResult(call, contract.createIntent(context, requestedPermissions), "healthPermissionsResult")
    } catch (exception: Exception) {
      call.reject("Unable to open Health Connect permissions", exception)
    }
  }

  /**
   * Capacitor invokes this by name when the permission screen returns. A fresh contract parses the
   * result intent into the set of granted permission strings.
   */
  @ActivityCallback
  private fun healthPermissionsResult(call: PluginCall, result: ActivityResult) {
    try {
      val contract = PermissionController.createRequestPermissionResultContract()
      val granted = contract.parseResult(result.resultCode, result.data)
      call.resolve(JSObject().apply {
        put("grantedPermissions", permissionArray(granted.intersect(requestedPermissions)))
        put("allGranted", granted.containsAll(requestedPermissions))
        put("anyGranted", granted.intersect(requestedPermissions).isNotEmpty())
      })
    } catch (exception: Exception) {
      call.reject("Unable to read Health Connect permission result", exception)
    }
  }

  @PluginMethod
  fun openSettings(call: PluginCall) {
    try {
      // On Android 14 and later, the framework action with this package's name opens this app's
      // own permission page. Older versions open the general Health Connect settings. NEW_TASK
      // lets the activity start from a non-activity context.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS").apply {
          putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
        }
      } else {
        Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
      }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      call.resolve()
    } catch (_: Exception) {
      try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
      } catch (exception: Exception) {
        call.reject("Unable to open Health Connect settings", exception)
      }
    }
  }

  @PluginMethod
  fun readDaily(call: PluginCall) {
    if (sdkStatus() != HealthConnectClient.SDK_AVAILABLE) {
      call.reject("Health Connect is not available on this device")
      return
    }

    // A missing dayKey defaults to today's date in the device zone. A non-ISO value such as
    // "3/4/2024" fails to parse and is rejected before any coroutine starts.
    val dayKey = call.getString("dayKey") ?: LocalDate.now().toString()
    val day = try {
      LocalDate.parse(dayKey)
    } catch (_: Throwable) {
      call.reject("dayKey must use YYYY-MM-DD format")
      return
    }

    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        // Each metric is gated on its own grant. Ungranted types yield 0, null or an empty list
        // instead of failing the whole read.
        fun canRead(type: KClass<out Record>): Boolean =
          granted.contains(HealthPermission.getReadPermission(type))
        val allowed = granted.intersect(requestedPermissions)
        // Only when none of the seven are granted does the call reject.
        if (allowed.isEmpty()) {
          call.reject("Grant at least one Health Connect permission before syncing")
          return@launch
        }

        val zone = ZoneId.systemDefault()
        // Day bounds come from the local zone, so a daylight-saving day spans 23 or 25 hours
        // instead of a fixed 24.
        val dayStart = day.atStartOfDay(zone).toInstant()
        val nextDayStart = day.plusDays(1).atStartOfDay(zone).toInstant()
        val now = Instant.now()
        // For today, stop the range at the current moment.
        val dayEnd = if (day == LocalDate.now(zone) && now.isBefore(nextDayStart)) now else nextDayStart
        val daily = TimeRangeFilter.between(dayStart, dayEnd)

        // The aggregate map has no entry when there is no data, which becomes 0 here.
        val steps = if (canRead(StepsRecord::class)) {
          client.aggregate(
            AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), daily)
          )[StepsRecord.COUNT_TOTAL] ?: 0L
        } else 0L
        val distanceKm = if (canRead(DistanceRecord::class)) {
          client.aggregate(
            AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), daily)
          )[DistanceRecord.DISTANCE_TOTAL]?.inKilometers ?: 0.0
        } else 0.0

        val calories = if (canRead(ActiveCaloriesBurnedRecord::class)) {
          client.aggregate(
            AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), daily)
          )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
        } else 0.0

        // Stays null when the type is unreadable or has no samples. The key is then left out of
        // the result.
        val restingHeartRate = if (canRead(RestingHeartRateRecord::class)) {
          client.aggregate(
            AggregateRequest(setOf(RestingHeartRateRecord.BPM_AVG), daily)
          )[RestingHeartRateRecord.BPM_AVG]?.toDouble()
        } else null

        val exerciseRecords = if (canRead(ExerciseSessionRecord::class)) {
          readAll(client, ExerciseSessionRecord::class, daily)
        } else emptyList<ExerciseSessionRecord>()
        // Sleep that ends on this day may have started the evening before.
        val sleepWindowStart = dayStart.minus(Duration.ofHours(12))
        val sleepRecords = if (canRead(SleepSessionRecord::class)) {
          readAll(client, SleepSessionRecord::class, TimeRangeFilter.between(sleepWindowStart, dayEnd))
            .filter { !it.endTime.isBefore(dayStart) && it.endTime.isBefore(nextDayStart) }
        } else emptyList<SleepSessionRecord>()
        val hrvRecords = if (canRead(HeartRateVariabilityRmssdRecord::class)) {
          readAll(client, HeartRateVariabilityRmssdRecord::class, daily)
        } else emptyList<HeartRateVariabilityRmssdRecord>()

        // Clamps intervals to the day and merges overlaps so time is not counted twice.
        fun mergedIntervals(intervals: List<Pair<Instant, Instant>>): List<Pair<Instant, Instant>> {
          // Each interval is clipped to the day, intervals left empty or inverted by clipping are
          // dropped, and the rest are sorted by start so a single pass can merge them.
          val sorted = intervals
            .map { (start, end) -> maxOf(start, dayStart) to minOf(end, dayEnd) }
            .filter { it.first.isBefore(it.second) }
            .sortedBy { it.first }
          val merged = mutableListOf<Pair<Instant, Instant>>()
          sorted.forEach { current ->
            val last = merged.lastOrNull()
            // The test is strictly after, so touching intervals merge. For example, 09:00–09:30
            // and 09:20–10:00 become 09:00–10:00: 60 minutes rather than 70.
            if (last == null || current.first.isAfter(last.second)) {
              merged.add(current)
            } else {
              merged[merged.lastIndex] = last.first to maxOf(last.second, current.second)
            }
          }
          return merged
        }

        val distinctExerciseIntervals = mergedIntervals(
          exerciseRecords.map { it.startTime to it.endTime }
        )
        val activeSeconds = distinctExerciseIntervals.sumOf {
          Duration.between(it.first, it.second).seconds
        }
        // Integer division truncates, so 119 seconds gives 1 minute.
        val exerciseMinutes = activeSeconds / 60
        val walkingIntervals = mergedIntervals(
          exerciseRecords
            .filter { it.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_WALKING }
            .map { it.startTime to it.endTime }
        )
        val walkingSeconds = walkingIntervals.sumOf {
          Duration.between(it.first, it.second).seconds
        }
        // Kept fractional here, then rounded to one decimal in the result.
        val walkingMinutes = walkingSeconds.toDouble() / 60.0
        val walkingDistanceKm = if (
          canRead(DistanceRecord::class) && canRead(ExerciseSessionRecord::class)
        ) {
          // Runs one aggregate query per merged walking interval. Distance recorded outside
          // walking sessions is not counted here, though it still counts in distanceKm.
          walkingIntervals.sumOf { (start, end) ->
            client.aggregate(
              AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), TimeRangeFilter.between(start, end))
            )[DistanceRecord.DISTANCE_TOTAL]?.inKilometers ?: 0.0
          }
        } else 0.0
        // Uses each session's own start and end, not clipped to the day. A 23:00–07:00 session
        // adds 480 minutes. Negative spans count as 0.
        val sleepMinutes = sleepRecords.sumOf {
          Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0)
        }
        // Plain mean of the RMSSD samples. With no samples it stays null and hrvMs is omitted.
        val hrvMs = hrvRecords.takeIf { it.isNotEmpty() }?.map { it.heartRateVariabilityMillis }?.average()

        call.resolve(JSObject().apply {
          put("dayKey", day.toString())
          put("steps", steps)
          put("distanceKm", distanceKm)
          // Rounds to one decimal with Math.rint, which rounds halves to even: 7.25 becomes 72.5,
          // then 72.0, then 7.2.
          put("walkingMinutes", Math.rint(walkingMinutes * 10.0) / 10.0)
          put("walkingDistanceKm", walkingDistanceKm)
          put("activeCaloriesKcal", Math.rint(calories * 10.0) / 10.0)
          put("sleepMinutes", sleepMinutes)
          put("exerciseMinutes", exerciseMinutes)
          put("exerciseSessions", exerciseRecords.size)
          restingHeartRate?.let { put("restingHeartRateBpm", Math.rint(it * 10.0) / 10.0) }
          hrvMs?.let { put("hrvMs", Math.rint(it * 10.0) / 10.0) }
          // Lists the metrics that were actually readable, so the caller can tell a real zero from
          // a type it lacks permission for. "walking" and "exercise" both depend on the exercise
          // permission.
          put("dataTypes", JSArray().apply {
            if (canRead(StepsRecord::class)) put("steps")
            if (canRead(DistanceRecord::class)) put("distance")
            if (canRead(ExerciseSessionRecord::class)) put("walking")
            if (canRead(DistanceRecord::class) && canRead(ExerciseSessionRecord::class)) put("walking_distance")
            if (canRead(ActiveCaloriesBurnedRecord::class)) put("active_calories")
            if (canRead(SleepSessionRecord::class)) put("sleep")
            if (canRead(ExerciseSessionRecord::class)) put("exercise")
            if (canRead(RestingHeartRateRecord::class)) put("resting_heart_rate")
            if (canRead(HeartRateVariabilityRmssdRecord::class)) put("hrv")
          })
          put("syncedAt", Instant.now().toString())
        })
      } catch (exception: SecurityException) {
        call.reject("Health Connect permissions were revoked", exception)
      } catch (exception: Exception) {
        call.reject("Unable to read Health Connect data", exception)
      }
    }
  }

  /**
   * Requests ascending pages, following the page token until none is returned. Every record for
   * the range is held in memory before returning.
   */
  private suspend fun <T : Record> readAll(
    client: HealthConnectClient,
    recordType: KClass<T>,
    timeRange: TimeRangeFilter
  ): List<T> {
    val output = mutableListOf<T>()
    var pageToken: String? = null
    do {
      val response = client.readRecords(
        ReadRecordsRequest(
          recordType = recordType,
          timeRangeFilter = timeRange,
          ascendingOrder = true,
          pageToken = pageToken
        )
      )
      output += response.records
      pageToken = response.pageToken
    } while (pageToken != null)
    return output
  }

  override fun handleOnDestroy() {
    // Cancels coroutines still running for pending calls when the plugin is destroyed. Those calls
    // are then neither resolved nor rejected by this code.
    scope.cancel()
    super.handleOnDestroy()
  }
}
