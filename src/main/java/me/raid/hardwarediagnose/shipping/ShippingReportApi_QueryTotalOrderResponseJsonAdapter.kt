/*
 * Converts QueryTotalOrderResponse to and from a JSON object whose "result" key holds the result
 * flag, "msg_no" the code and "info" a single nested Info object. Parsing stores each recognized
 * key in a nullable local and skips the rest. After closing the object it requires result and
 * code, while info stays optional. Writing emits the three keys in that fixed order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_QueryTotalOrderResponseJsonAdapter(
  moshi: Moshi)
  : JsonAdapter<ShippingReportApi.QueryTotalOrderResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no",
      "info")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java)
      .nonNull()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java).nonNull()

  /**
   * The nested "info" object is handled by whatever adapter the Moshi instance resolves for Info.
   * nullSafe turns a JSON null into a null Info.
   */
  private val nullableInfoAdapter:
      JsonAdapter<ShippingReportApi.QueryTotalOrderResponse.Info?> = moshi.adapter<ShippingReportApi.QueryTotalOrderResponse.Info>(ShippingReportApi.QueryTotalOrderResponse.Info::class.java).nullSafe()

  override fun toString(): String =
      "GeneratedJsonAdapter(ShippingReportApi.QueryTotalOrderResponse)"

  override fun fromJson(reader: JsonReader): ShippingReportApi.QueryTotalOrderResponse {
    var result : Boolean? = null
    var code : Int? = null
    var info : ShippingReportApi.QueryTotalOrderResponse.Info? = null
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
          // A JSON null for "msg_no" ends parsing with JsonDataException rather than leaving code
          // unset.
          val _code = intAdapter.fromJson(reader)
          if (_code == null) {
            throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
          } else {
            code = _code
          }
        }
        2 -> info = nullableInfoAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var response : ShippingReportApi.QueryTotalOrderResponse
    // result is checked before code, so a body lacking both reports 'result'. Example:
    // {"result":false,"msg_no":3} yields result false, code 3 and a null info, while
    // {"result":true} fails on 'code'.
    when {
      result == null -> throw JsonDataException("Required property 'result' missing at ${reader.path}")
      else -> response = ShippingReportApi.QueryTotalOrderResponse(result!!,
          code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"), info)
    }
    return response
  }

  override fun toJson(writer: JsonWriter,
      value: ShippingReportApi.QueryTotalOrderResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("result")
    booleanAdapter.toJson(writer, value.result)
    writer.name("msg_no")
    // code goes through the non-null Int adapter, so msg_no is always written as a number.
    intAdapter.toJson(writer, value.code)
    writer.name("info")
    nullableInfoAdapter.toJson(writer, value.info)
    writer.endObject()
  }
}
