/*
 * Turns a JSON object with "result", "msg_no" and "info" keys into a QueryOrderListResponse and
 * back. "msg_no" feeds the code property and "info" feeds the list of Order entries. fromJson
 * collects each key into a nullable local and skips unknown keys. Only after endObject does it
 * check that result and code were seen. Writing emits the three keys in the same order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ShippingReportApi_QueryOrderListResponseJsonAdapter(
  moshi: Moshi)
  : JsonAdapter<ShippingReportApi.QueryOrderListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no",
      "info")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java)
      .nonNull()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java).nonNull()

  /**
   * This adapter is built from a parameterized List type, so the Moshi instance supplies the
   * element adapter for Order. nullSafe turns a JSON null into a null list instead of an error.
   */
  private val nullableListOfOrderAdapter:
      JsonAdapter<List<ShippingReportApi.QueryOrderListResponse.Order>?> = moshi.adapter<List<ShippingReportApi.QueryOrderListResponse.Order>>(Types.newParameterizedType(List::class.java,
      ShippingReportApi.QueryOrderListResponse.Order::class.java)).nullSafe()

  override fun toString(): String =
      "GeneratedJsonAdapter(ShippingReportApi.QueryOrderListResponse)"

  override fun fromJson(reader: JsonReader): ShippingReportApi.QueryOrderListResponse {
    var result : Boolean? = null
    var code : Int? = null
    var orders_ : List<ShippingReportApi.QueryOrderListResponse.Order>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          val _result = booleanAdapter.fromJson(reader)
          if (_result == null) {
            throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
          } else {
            result = _result
          }
        }
        1 -> {
          val _code = intAdapter.fromJson(reader)
          if (_code == null) {
            throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
          } else {
            code = _code
          }
        }
        // An absent "info" key also leaves orders_ null, so the response may carry no list at all.
        2 -> orders_ = nullableListOfOrderAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var response : ShippingReportApi.QueryOrderListResponse
    // Required checks run after the whole object is consumed: result first, then code inside the
    // constructor call. If both are absent, the error names 'result'. Example:
    // {"result":true,"msg_no":0} builds a response with code 0 and null orders.
    when {
      result == null -> throw JsonDataException("Required property 'result' missing at ${reader.path}")
      else -> response = ShippingReportApi.QueryOrderListResponse(result!!,
          code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"), orders_)
    }
    return response
  }

  override fun toJson(writer: JsonWriter,
      value: ShippingReportApi.QueryOrderListResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("result")
    booleanAdapter.toJson(writer, value.result)
    writer.name("msg_no")
    intAdapter.toJson(writer, value.code)
    writer.name("info")
    nullableListOfOrderAdapter.toJson(writer, value.info)
    writer.endObject()
  }
}
