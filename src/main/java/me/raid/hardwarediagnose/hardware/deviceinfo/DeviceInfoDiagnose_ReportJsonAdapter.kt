/*
 * Converts DeviceInfoDiagnose.Report to and from a JSON object with the keys pass, info, title,
 * testProject and testResult. One non-null Moshi adapter is fetched per field type at
 * construction, and fromJson and toJson hand off to readReport and writeReport. Reading collects
 * each known key into a nullable local, skips unknown ones, builds a Report from pass and info,
 * then overlays title, project and result only where they were present. Writing emits all five
 * keys in a fixed order.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceInfoDiagnose_ReportJsonAdapter(moshi: Moshi)
: JsonAdapter<DeviceInfoDiagnose.Report>() {

  /**
   * The position of each name is the branch number in readReport's when: pass is 0 and testResult
   * is 4. Reordering these names means renumbering those branches.
   */
  private val options
      : JsonReader.Options =
    JsonReader.Options.of("pass", "info", "title",
        "testProject", "testResult")

  /**
   * nonNull makes a JSON null for these fields fail with JsonDataException.
   */
  private val booleanAdapter:
		    JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()
  private val deviceInfoAdapter:
		    JsonAdapter<DeviceInfo> = moshi.adapter(DeviceInfo::class.java).nonNull()
  private val stringAdapter:
		    JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

  private val intAdapter:
		    JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  override fun fromJson(reader: JsonReader): DeviceInfoDiagnose.Report? {
    return this.readReport(reader)
  }

  override fun toJson(writer: JsonWriter,
      value: DeviceInfoDiagnose.Report?) {
    writeReport(writer, value)
  }

  private
      fun readReport(reader: JsonReader): DeviceInfoDiagnose.Report
      {
    // Each local stays null until its key is seen; if a key repeats, the later value replaces the
    // earlier one.
    var pass:
			Boolean? = null
    var info:
			DeviceInfo? = null
    var title:
			String? = null
    var testProject:
			Int? = null
    var testResult:
			Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matching option, or -1 for any other name.
      when (reader.selectName(options)) {
        0 -> pass =
            this.booleanAdapter.fromJson(reader)
            ?: throw JsonDataException(
                "Non-null value 'pass' was " +
                "null at ${reader.path}")
        1 -> info =
            this.deviceInfoAdapter.fromJson(
                reader)
            ?: throw JsonDataException(
                "Non-null value 'deviceInfo' was " +
                "null at ${reader.path}")
        2 -> title =
            this.stringAdapter.fromJson(reader)
            ?: throw JsonDataException(
                "Non-null value 'title' was " +
                "null at ${reader.path}")
        3 -> 
            testProject =
            intAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'project' was " +
                "null at ${reader.path}")
        4 -> testResult = intAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'result' was " +
                "null at ${reader.path}")
        -1 -> {
          // Unknown names and their values, including nested objects, are skipped so extra fields
          // do not fail the read.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Only pass and info are required; if either is missing, this throws with the reader path.
    val report:
			DeviceInfoDiagnose.Report
				= DeviceInfoDiagnose.Report(
        pass
            ?: throw JsonDataException(
                "Required property 'pass' missing at " +
                reader.path),
        info
            ?: throw JsonDataException(
                "Required property 'deviceInfo' missing at " +
                reader.path)
    )
    // Example: {"pass":true,"info":{...}} yields title "Device Info", project 7 and result 1
    // derived from pass. Adding "testResult":0 gives result 0 even though pass is true.
    return report.copy(title = title
        ?: report.title
        ,project = testProject
        ?: report.project
        , result = testResult
        ?: report.result
    )
  }

  private fun writeReport
      (writer: JsonWriter,
      value: DeviceInfoDiagnose.Report?) {
    // The value must be non-null; callers that need nulls wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException(
          "value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("pass")
    this.booleanAdapter.toJson(writer, value.pass)
    writer.name("info")
    this.deviceInfoAdapter.toJson(
        writer, value.deviceInfo)
    writer.name("title")
    this.stringAdapter.toJson(writer, value.title)
    writer.name("testProject")
    intAdapter.toJson(writer, value.project)
    writer.name("testResult")
    // result is written as stored, so reading it back keeps that value instead of recomputing it
    // from pass.
    intAdapter.toJson(writer, value.result)

    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(DeviceInfoDiagnose.Report)"

}
