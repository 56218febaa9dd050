/*
 * Serialises ServerApi.SendReportRequest as a JSON object whose keys "testerID", "tests" and
 * "deviceInfo" hold userId, the list of DiagnoseReport and the DeviceInfo. The nested list and
 * device info go through adapters taken from Moshi at construction, so their JSON shape is
 * whatever those adapters produce. Reading requires all three keys and rejects null for any of
 * them. Writing always outputs the three keys in the same order.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

/**
 * @see ServerApi.SendReportRequest
 * */
class ServerApi_SendReportRequestJsonAdapter(moshi: Moshi) :
  JsonAdapter<ServerApi.SendReportRequest>() {

  /**
   * Index 0 is "testerID" (userId), 1 is "tests" (reports) and 2 is "deviceInfo".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("testerID", "tests", "deviceInfo")

  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java).nonNull()

  /**
   * Built from a parameterized List type so Moshi can find the element adapter; nonNull rejects a
   * null list, but an empty list [] is accepted.
   */
  private val listOfDiagnoseReportAdapter:
    JsonAdapter<List<DiagnoseReport>> = moshi.adapter<List<DiagnoseReport>>(
    Types.newParameterizedType(List::class.java, DiagnoseReport::class.java)
  ).nonNull()

  /**
   * Resolved once when this adapter is constructed and reused for every read and write.
   */
  private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
    moshi.adapter(DeviceInfo::class.java).nonNull()

  override fun fromJson(reader: JsonReader): ServerApi.SendReportRequest? =
    reader.readSendReportRequest()

  override fun toJson(writer: JsonWriter, value: ServerApi.SendReportRequest?) =
    writer.writeSendReportRequest(value)

  private fun JsonReader.readSendReportRequest(): ServerApi.SendReportRequest {
    var userId: String? = null
    var reports: List<DiagnoseReport>? = null
    var deviceInfo: DeviceInfo? = null
    beginObject()
    // Unknown keys are skipped, so extra fields sent alongside the three expected ones do not
    // break reading.
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          userId = stringAdapter.fromJson(this)
          if (userId == null) {
            throw JsonDataException(
              "Non-null value 'userId' was null at ${getPath()}"
            )
          }
        }
        1 -> {
          reports = listOfDiagnoseReportAdapter.fromJson(this)
          if (reports == null) {
            throw JsonDataException(
              "Non-null value 'reports' was null at ${getPath()}"
            )
          }
        }
        2 -> {
          deviceInfo = deviceInfoAdapter.fromJson(this)
          if (deviceInfo == null) {
            throw JsonDataException(
              "Non-null value 'deviceInfo' was null at ${getPath()}"
            )
          }
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // Example: {"testerID":"t1","tests":[]} passes this check and the reports check, then throws
    // at the deviceInfo check below.
    if (userId == null) {
      throw JsonDataException("Required property 'userId' missing at ${getPath()}")
    }
    if (reports == null) {
      throw JsonDataException("Required property 'reports' missing at ${getPath()}")
    }
    if (deviceInfo == null) {
      throw JsonDataException("Required property 'deviceInfo' missing at ${getPath()}")
    }
    return ServerApi.SendReportRequest(userId = userId, reports = reports, deviceInfo = deviceInfo)
  }

  private fun JsonWriter.writeSendReportRequest(request: ServerApi.SendReportRequest?) {
    if (request == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in this fixed order whatever order they were read in, and an empty reports
    // list is written as [].
    beginObject()
    name("testerID")
    stringAdapter.toJson(this, request.userId)
    name("tests")
    listOfDiagnoseReportAdapter.toJson(this, request.reports)
    name("deviceInfo")
    deviceInfoAdapter.toJson(this, request.deviceInfo)
    endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ServerApi.SendReportRequest)"
}
