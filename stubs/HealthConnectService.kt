// Stand-in for the device's Health Connect service: the platform service "healthconnect" that
// android.health.connect.HealthConnectManager talks to, which Robolectric has not got. It sits
// beneath the real connect-client and the real HealthConnectManager. It keeps records in memory,
// reads them back by type and time range a page at a time, and computes the aggregates the app asks
// for (totals and averages) from them. Health permissions are granted as on a device: in the
// package's granted flags, which the client reads from Android's package manager.
package stubs

import android.content.AttributionSource
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.internal.datatypes.RecordInternal
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.math.roundToLong
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectService {
  private val records = mutableListOf<RecordInternal<*>>()

  /** What each total adds up from a record, and how the total is given back. */
  private val sums: Map<AggregationType<*>, Pair<(Record) -> Double, (Double) -> Any>> = mapOf(
    StepsRecord.STEPS_COUNT_TOTAL to Pair({ r -> (r as StepsRecord).count.toDouble() }, { v -> v.roundToLong() }),
    DistanceRecord.DISTANCE_TOTAL to Pair({ r -> (r as DistanceRecord).distance.inMeters }, { v -> Length.fromMeters(v) }),
    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to
      Pair({ r -> (r as ActiveCaloriesBurnedRecord).energy.inCalories }, { v -> Energy.fromCalories(v) })
  )
  private val averages: Map<AggregationType<*>, (Record) -> Double> = mapOf(
    RestingHeartRateRecord.BPM_AVG to { r -> (r as RestingHeartRateRecord).beatsPerMinute.toDouble() }
  )

  /** Registers an empty service with Android's service manager, as on a device that has it. */
  fun install() {
    records.clear()
    val service = Proxy.newProxyInstance(
      IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java)
    ) { _, method, args ->
      when (method.name) {
        "insertRecords" -> insert(args[0] as AttributionSource, args[1] as RecordsParcel, args[2] as IInsertRecordsResponseCallback)
        "readRecords" -> read(args[1] as ReadRecordsRequestParcel, args[2] as IReadRecordsResponseCallback)
        "aggregateRecords" -> aggregate(args[1] as AggregateDataRequestParcel, args[2] as IAggregateRecordsResponseCallback)
        else -> throw UnsupportedOperationException(method.name)
      }
    } as IHealthConnectService
    ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
    ShadowServiceManager.setServiceAvailability("healthconnect", true)
  }

  /** Sets the app's granted flag for each of these permissions in Android's package manager. */
  fun grant(vararg permissions: String) {
    val app = RuntimeEnvironment.getApplication()
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    val requested = info.requestedPermissions!!
    val flags = info.requestedPermissionsFlags ?: IntArray(requested.size)
    requested.forEachIndexed { i, permission ->
      if (permission in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }
    info.requestedPermissionsFlags = flags
  }

  private fun insert(source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
    val ids = parcel.records.map { it.setUuid(UUID.randomUUID()).setPackageName(source.packageName).uuid.toString() }
    synchronized(records) { records += parcel.records }
    callback.onResult(InsertRecordsResponseParcel(ids))
  }

  private fun stored(): List<RecordInternal<*>> = synchronized(records) { records.toList() }

  /** An interval record lies in a range by its start time, an instant record by its time. */
  private fun time(record: RecordInternal<*>): Long = when (val external = record.toExternalRecord()) {
    is IntervalRecord -> external.startTime.toEpochMilli()
    is InstantRecord -> external.time.toEpochMilli()
    else -> throw IllegalArgumentException(external.javaClass.name)
  }

  private fun inRange(record: RecordInternal<*>, start: Long, end: Long): Boolean = time(record).let { it >= start && it < end }

  /** A page token holds the offset of the next page and, in its lowest bit, a descending order. */
  private fun read(request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
    val first = request.pageToken == -1L
    val descending = if (first) !request.isAscending else request.pageToken and 1L == 1L
    val offset = if (first) 0 else (request.pageToken shr 1).toInt()
    val matching = stored()
      .filter { it.recordType == request.recordType && inRange(it, request.startTime, request.endTime) }
      .sortedBy { time(it) }
      .let { if (descending) it.reversed() else it }
    val page = matching.drop(offset).take(request.pageSize)
    val next = offset + page.size
    val token = if (next < matching.size) (next.toLong() shl 1) or (if (descending) 1L else 0L) else -1L
    callback.onResult(ReadRecordsResponseParcel(RecordsParcel(page), token))
  }

  private fun aggregate(request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
    val start = request.startTime
    val end = request.endTime
    val results = HashMap<Int, AggregateResult<*>>()
    for (id in request.aggregateIds) {
      val type = (sums.keys + averages.keys).firstOrNull { it.aggregationTypeIdentifier == id }
        ?: throw UnsupportedOperationException("aggregation $id")
      val candidates = stored().filter { it.recordType in type.applicableRecordTypeIds }
      val sum = sums[type]
      if (sum != null) {
        // Each interval record counts with the share of its span that lies in the range.
        val shares = candidates.associateWith { internal ->
          val record = internal.toExternalRecord() as IntervalRecord
          val from = record.startTime.toEpochMilli()
          val to = record.endTime.toEpochMilli()
          if (to > from) (minOf(to, end) - maxOf(from, start)).coerceAtLeast(0L).toDouble() / (to - from)
          else if (inRange(internal, start, end)) 1.0 else 0.0
        }.filterValues { it > 0 }
        if (shares.isNotEmpty()) {
          val total = shares.entries.sumOf { (internal, share) -> sum.first(internal.toExternalRecord()) * share }
          results[id] = AggregateResult(sum.second(total)).setDataOrigins(shares.keys.map { it.packageName }.distinct())
        }
      } else {
        val inside = candidates.filter { inRange(it, start, end) }
        if (inside.isNotEmpty()) {
          val mean = inside.map { averages.getValue(type)(it.toExternalRecord()) }.average()
          results[id] = AggregateResult(mean.roundToLong()).setDataOrigins(inside.map { it.packageName }.distinct())
        }
      }
    }
    callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(results))))
  }
}
