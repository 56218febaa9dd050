/*
 * Converts the nested Info object of a total-order query response between JSON and Kotlin, and
 * requires both "total" and "passed" to be present as non-null integers. fromJson and toJson hand
 * off to readInfo and writeInfo. The read side matches keys against the options table and keeps
 * values in local variables, and it builds Info only after the closing brace.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_QueryTotalOrderResponse_InfoJsonAdapter(moshi: Moshi) : JsonAdapter<ShippingReportApi.QueryTotalOrderResponse.Info>() {
  /**
   * selectName returns the position of a matched key in this list, so 0 means "total" and 1 means
   * "passed"; reordering the list would require changing the when branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("total",
      "passed")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  override fun fromJson(reader: JsonReader): ShippingReportApi.QueryTotalOrderResponse.Info = readInfo(reader)

  override fun toJson(writer: JsonWriter, value: ShippingReportApi.QueryTotalOrderResponse.Info?) {
    writeInfo(writer, value)
  }

  fun readInfo(reader: JsonReader): ShippingReportApi.QueryTotalOrderResponse.Info {
    var total: Int? = null
    var passed: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice in the object, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> total = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'total' was null at ${reader.path}")
        1 -> passed = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'passed' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its whole value, including nested objects or arrays, keeps
          // the reader positioned at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Presence is checked only here, after endObject, so a missing key raises JsonDataException
    // with the object path instead of producing a partial Info.
    return ShippingReportApi.QueryTotalOrderResponse.Info(
        total = total ?: throw JsonDataException("Required property 'total' missing at ${reader.path}"),
        passed = passed ?: throw JsonDataException("Required property 'passed' missing at ${reader.path}")
    )
  }

  fun writeInfo(writer: JsonWriter, info: ShippingReportApi.QueryTotalOrderResponse.Info?) {
    if (info == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    intAdapter.toJson(writer, info.total)
    writer.name("passed")
    intAdapter.toJson(writer, info.passed)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ShippingReportApi.QueryTotalOrderResponse.Info)"
}
