/*
 * Reads and writes BluetoothDiagnose.Report as JSON with Moshi, using one delegate adapter per
 * field type taken from the Moshi instance given to the constructor. fromJson matches property
 * names against a fixed Options table whose index order drives the when branches. It requires
 * pass, info and devices and fills the other fields only when present, otherwise keeping Report's
 * defaults. For any non-null report, toJson writes all seven names in the same order as the table.
 */
package me.raid.hardwarediagnose.hardware.bluetooth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import me.raid.hardwarediagnose.hardware.bluetooth.BluetoothDiagnose.Report

class BluetoothDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<Report>() {

  /**
   * Index order here must match the when branches in fromJson: 0 is pass, through 6 for
   * testResult. Reordering one without the other assigns values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pass", "info", "devices",
      "extra", "title", "testProject", "testResult")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java)).nonNull()

  /**
   * nullSafe lets extra accept JSON null; the other delegates use nonNull, so a JSON null for
   * those fields is rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  override fun fromJson(reader: JsonReader): Report {
    var pass: Boolean? = null
    var info: Map<String, String>? = null
    var devices: Map<String, String>? = null
    var extra: String? = null
    // Since null is a legal extra value, this flag, not a null check, records whether the key
    // appeared at all.
    var extraSet = false
    var title: String? = null
    var project: Int? = null
    var result: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any name not in options.
      when (reader.selectName(options)) {
        0 -> pass = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'pass' was null at ${reader.path}")
        1 -> info = mapOfStringStringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'info' was null at ${reader.path}")
        2 -> devices = mapOfStringStringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'devices' was null at ${reader.path}")
        3 -> {
          extra = nullableStringAdapter.fromJson(reader)
          extraSet = true
        }
        4 -> title = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
        5 -> project = intAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'project' was null at ${reader.path}")
        6 -> result = intAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well keeps the reader positioned at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checked only after the whole object is read, so key order in the JSON does not matter.
    val localpass = pass ?: throw JsonDataException("Required property 'pass' missing at ${reader.path}")

    val localinfo = info ?: throw JsonDataException("Required property 'info' missing at ${reader.path}")

    val localdevices = devices ?: throw JsonDataException("Required property 'devices' missing at ${reader.path}")
    // Building with only the required fields lets Report compute its defaults. For
    // {"pass":false,"info":{},"devices":{}}, this gives title "Bluetooth", project 4 and result 0.
    val report: Report = Report( 
        pass = localpass,
        info = localinfo,
        devices = localdevices
    )
    // copy does not re-evaluate defaults, so an explicit testResult wins: pass true with
    // "testResult":0 keeps result 0.
    return report.copy( 
        extra = if (extraSet) extra else report.extra,
        title = title ?: report.title,
        project = project ?: report.project,
        result = result ?: report.result
    )
  }

  override fun toJson(writer: JsonWriter, value: Report?) {
    if (value == null) {
      // A null report throws instead of writing JSON null.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pass")
    booleanAdapter.toJson(writer, value.pass)
    writer.name("info")
    mapOfStringStringAdapter.toJson(writer, value.info)
    writer.name("devices")
    mapOfStringStringAdapter.toJson(writer, value.devices)
    // The names written here are the ones the options table reads, so a report written by toJson
    // can be read back by fromJson.
    writer.name("extra")
    nullableStringAdapter.toJson(writer, value.extra)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("testProject")
    intAdapter.toJson(writer, value.project)
    writer.name("testResult")
    intAdapter.toJson(writer, value.result)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(BluetoothDiagnose.Report)"
}
