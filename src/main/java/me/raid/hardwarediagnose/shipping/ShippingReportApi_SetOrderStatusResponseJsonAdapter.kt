/*
 * Converts a SetOrderStatusResponse between JSON and Kotlin, where the JSON key "msg_no" carries
 * the code property. "result" (a boolean) and "msg_no" (an integer) are required and non-null,
 * while "info" is an optional string that may be absent or null. readResponse gathers values while
 * it scans the object and checks that the required ones are present after endObject. writeResponse
 * writes the three keys in a fixed order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_SetOrderStatusResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ShippingReportApi.SetOrderStatusResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("result",
      "msg_no",
      "info")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  /**
   * nullSafe lets a JSON null for "info" decode to null rather than fail.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()

  override fun fromJson(reader: JsonReader): ShippingReportApi.SetOrderStatusResponse = readResponse(reader)

  override fun toJson(writer: JsonWriter, value: ShippingReportApi.SetOrderStatusResponse?) {
    writeResponse(writer, value)
  }

  fun readResponse(reader: JsonReader): ShippingReportApi.SetOrderStatusResponse {
    var result: Boolean? = null
    var code: Int? = null
    var info: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> result = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
        1 -> code = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
        // No presence check follows, so an absent "info" key and an explicit null both leave info
        // as null.
        2 -> info = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed with their values, so extra fields in a response do not
          // cause an error.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "result" or "msg_no" raises JsonDataException only here, once the whole object has
    // been read, and the message names the property code rather than the JSON key.
    return ShippingReportApi.SetOrderStatusResponse(
        result = result ?: throw JsonDataException("Required property 'result' missing at ${reader.path}"),
        code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
        info = info
    )
  }

  fun writeResponse(writer: JsonWriter, response: ShippingReportApi.SetOrderStatusResponse?) {
    // Passing null throws, so callers that need to write a null response must wrap this adapter
    // with nullSafe().
    if (response == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("result")
    booleanAdapter.toJson(writer, response.result)
    writer.name("msg_no")
    intAdapter.toJson(writer, response.code)
    writer.name("info")
    nullableStringAdapter.toJson(writer, response.info)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ShippingReportApi.SetOrderStatusResponse)"
}
