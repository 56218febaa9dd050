/*
 * A Moshi adapter for SendRequest, mapping testerID, tests and deviceInfo to userId, reports and
 * deviceInfo. Nested values go to adapters fetched from the Moshi instance when this adapter is
 * built. fromJson fills nullable locals in any key order, skips unknown keys, and fails if any key
 * is missing or null. toJson writes the three keys in a fixed order.
 */
package me.raid.hardwarediagnose.diagnose

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo

internal class DiagnoseReportSender_SendRequestJsonAdapter(`moshi`: Moshi) :
    JsonAdapter<DiagnoseReportSender.SendRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("testerID", "tests",
      "deviceInfo")

  private val stringAdapter: JsonAdapter<String> = `moshi`.adapter(String::class.java).nonNull()

  /**
   * A parameterized type is needed because List::class.java alone carries no element type, and
   * Moshi would not know to use the DiagnoseReport adapter.
   */
  private val listOfDiagnoseReportAdapter: JsonAdapter<List<DiagnoseReport>> =
      `moshi`.adapter<List<DiagnoseReport>>(Types.newParameterizedType(List::class.java, DiagnoseReport::class.java)).nonNull()

  /**
   * The DeviceInfo adapter is looked up once, at construction, and reused for every call.
   */
  private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
      `moshi`.adapter(DeviceInfo::class.java).nonNull()

  public override fun fromJson(reader: JsonReader): DiagnoseReportSender.SendRequest {
    var userId: String? = null
    var reports: List<DiagnoseReport>? = null
    var deviceInfo: DeviceInfo? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The case numbers follow the order of names in options.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          userId = stringAdapter.fromJson(reader)
          if (userId == null) {
            throw JsonDataException("Non-null value 'userId' was null at ${reader.path}")
          }
        }
        1 -> {
          // An empty JSON array passes as an empty list; only null is rejected.
          reports = listOfDiagnoseReportAdapter.fromJson(reader)
          if (reports == null) {
            throw JsonDataException("Non-null value 'reports' was null at ${reader.path}")
          }
        }
        2 -> {
          deviceInfo = deviceInfoAdapter.fromJson(reader)
          if (deviceInfo == null) {
            throw JsonDataException("Non-null value 'deviceInfo' was null at ${reader.path}")
          }
        }
      }
    }
    reader.endObject()
    // Missing keys are checked in the order userId, reports, deviceInfo, so only the first absent
    // one is reported.
    if (userId == null) {
      throw JsonDataException("Required property 'userId' missing at ${reader.path}")
    }
    if (reports == null) {
      throw JsonDataException("Required property 'reports' missing at ${reader.path}")
    }
    if (deviceInfo == null) {
      throw JsonDataException("Required property 'deviceInfo' missing at ${reader.path}")
    }
    return DiagnoseReportSender.SendRequest(userId = userId, reports = reports, deviceInfo =
        deviceInfo)
  }

  public override fun toJson(writer: JsonWriter, value: DiagnoseReportSender.SendRequest?): Unit {
    // A null request cannot be written unless this adapter is wrapped with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("testerID")
    stringAdapter.toJson(writer, value.userId)
    writer.name("tests")
    listOfDiagnoseReportAdapter.toJson(writer, value.reports)
    writer.name("deviceInfo")
    deviceInfoAdapter.toJson(writer, value.deviceInfo)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(DiagnoseReportSender.SendRequest)"
}
