/*
 * Maps QueryOrderListRequest to and from a JSON object, with the "testerID" key carrying userId
 * and "authKey" carrying authKey. Reading applies the keys it finds on top of a
 * default-constructed request, and writing emits both keys in that order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_QueryOrderListRequestJsonAdapter(
  moshi: Moshi)
  : JsonAdapter<ShippingReportApi.QueryOrderListRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("testerID", "authKey")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String>(String::class.java).nullSafe()

  override fun toString(): String = "GeneratedJsonAdapter(ShippingReportApi.QueryOrderListRequest)"

  override fun fromJson(reader: JsonReader): ShippingReportApi.QueryOrderListRequest {
    var userId_ : String? = null
    var authKey_ : String? = null
    reader.beginObject()
    // These flags tell an absent key apart from one given as JSON null, because both leave the
    // local slot null.
    var userId_set = false
    var authKey_set = false
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          userId_ = nullableStringAdapter.fromJson(reader)
          userId_set = true
        }
        1 -> {
          authKey_ = nullableStringAdapter.fromJson(reader)
          authKey_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = ShippingReportApi.QueryOrderListRequest()
    // Example: {"authKey":null} gives authKey null and takes userId from the default constructor.
    // A repeated key keeps its last value.
    return result.copy(
        userId = if (userId_set) userId_ else result.userId,
        authKey = if (authKey_set) authKey_ else result.authKey)
  }

  override fun toJson(writer: JsonWriter,
      value: ShippingReportApi.QueryOrderListRequest?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both names are always written. For null properties, the writer's serializeNulls setting
    // decides whether the pair appears.
    writer.beginObject()
    writer.name("testerID")
    nullableStringAdapter.toJson(writer, value.userId)
    writer.name("authKey")
    nullableStringAdapter.toJson(writer, value.authKey)
    writer.endObject()
  }
}
