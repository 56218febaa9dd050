/*
 * Reads and writes one Order entry of the order list as a JSON object. The keys "model", "sn",
 * "deliveryNumber", "apk", "note" and "status" map onto sabaoModel, sabaoSn, trackingNumber,
 * apkInfo, note and status. Every key except "note" is required and must be non-null. fromJson
 * gathers values into nullable locals while scanning, then checks that each required one is
 * present once the object is closed. toJson writes all six keys in the order the options list
 * names them.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_QueryOrderListResponse_OrderJsonAdapter(
  moshi: Moshi)
  : JsonAdapter<ShippingReportApi.QueryOrderListResponse.Order>() {
  /**
   * The index order here fixes the when branches, from 0 for "model" through 5 for "status"; any
   * other name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("model", "sn", "deliveryNumber", "apk",
      "note", "status")

  /**
   * This adapter serves the four required string fields. nonNull makes a JSON null an error rather
   * than a null value.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java).nonNull()

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String>(String::class.java).nullSafe()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java).nonNull()

  override fun toString(): String =
      "GeneratedJsonAdapter(ShippingReportApi.QueryOrderListResponse.Order)"

  override fun fromJson(reader: JsonReader): ShippingReportApi.QueryOrderListResponse.Order {
    var sabaoModel : String? = null
    var sabaoSn : String? = null
    var trackingNumber : String? = null
    var apkInfo : String? = null
    var note : String? = null
    var status : Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sabaoModel = stringAdapter.fromJson(reader)
          if (sabaoModel == null) {
            throw JsonDataException("Non-null value 'sabaoModel' was null at ${reader.path}")
          }
        }
        1 -> {
          sabaoSn = stringAdapter.fromJson(reader)
          if (sabaoSn == null) {
            throw JsonDataException("Non-null value 'sabaoSn' was null at ${reader.path}")
          }
        }
        2 -> {
          trackingNumber = stringAdapter.fromJson(reader)
          if (trackingNumber == null) {
            throw JsonDataException("Non-null value 'trackingNumber' was null at ${reader.path}")
          }
        }
        3 -> {
          apkInfo = stringAdapter.fromJson(reader)
          if (apkInfo == null) {
            throw JsonDataException("Non-null value 'apkInfo' was null at ${reader.path}")
          }
        }
        // "note" is the only optional field, so a JSON null and an absent key both leave it null.
        4 -> note = nullableStringAdapter.fromJson(reader)
        5 -> {
          status = intAdapter.fromJson(reader)
          if (status == null) {
            throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var order : ShippingReportApi.QueryOrderListResponse.Order
    // Presence checks run in a fixed order, so when several keys are missing only the first of
    // sabaoModel, sabaoSn, trackingNumber, apkInfo and status is reported. Example:
    // {"model":"M","sn":"S","deliveryNumber":"D","apk":"A","status":2} gives Order(M, S, D, A,
    // null, 2). Dropping both "sn" and "status" reports 'sabaoSn'.
    when {
      sabaoModel == null -> throw JsonDataException("Required property 'sabaoModel' missing at ${reader.path}")
      sabaoSn == null -> throw JsonDataException("Required property 'sabaoSn' missing at ${reader.path}")
      trackingNumber == null -> throw JsonDataException("Required property 'trackingNumber' missing at ${reader.path}")
      apkInfo == null -> throw JsonDataException("Required property 'apkInfo' missing at ${reader.path}")
      else -> order = ShippingReportApi.QueryOrderListResponse.Order(sabaoModel!!, sabaoSn!!,
          trackingNumber!!, apkInfo!!, note, status ?: throw JsonDataException(
          "Required property 'status' missing at ${reader.path}"))
    }
    return order
  }

  override fun toJson(writer: JsonWriter,
      value: ShippingReportApi.QueryOrderListResponse.Order?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("model")
    stringAdapter.toJson(writer, value.sabaoModel)
    writer.name("sn")
    stringAdapter.toJson(writer, value.sabaoSn)
    writer.name("deliveryNumber")
    stringAdapter.toJson(writer, value.trackingNumber)
    writer.name("apk")
    stringAdapter.toJson(writer, value.apkInfo)
    writer.name("note")
    // note is written even when null. In that case the writer's serializeNulls setting decides
    // whether the key appears in the output.
    nullableStringAdapter.toJson(writer, value.note)
    writer.name("status")
    intAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
