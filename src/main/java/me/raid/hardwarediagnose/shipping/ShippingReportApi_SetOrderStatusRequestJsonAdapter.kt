/*
 * Converts a SetOrderStatusRequest between JSON and Kotlin and renames four properties: userId to
 * "testerID", sabaoSn to "sn", trackingNumber to "deliveryNumber" and newStatus to "status";
 * authKey keeps its own name. readRequest requires sabaoSn, trackingNumber and newStatus as
 * non-null values. It treats userId and authKey as optional and records whether each key appeared.
 * writeRequest writes the five keys in a fixed order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingReportApi_SetOrderStatusRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ShippingReportApi.SetOrderStatusRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("testerID",
      "authKey",
      "sn",
      "deliveryNumber",
      "status")

  /**
   * Accepts a JSON null and returns null for it, which lets an explicit null in testerID or
   * authKey reach the result.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  override fun fromJson(reader: JsonReader): ShippingReportApi.SetOrderStatusRequest = readRequest(reader)

  override fun toJson(writer: JsonWriter, value: ShippingReportApi.SetOrderStatusRequest?) {
    writeRequest(writer, value)
  }

  fun readRequest(reader: JsonReader): ShippingReportApi.SetOrderStatusRequest {
    var userId: String? = null
    // The Set flags separate a key that was absent from one that was present with a null value,
    // which the nullable userId variable alone cannot tell apart.
    var userIdSet = false
    var authKey: String? = null
    var authKeySet = false
    var sabaoSn: String? = null
    var trackingNumber: String? = null
    var newStatus: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Branch numbers follow the order of names in options, from 0 for "testerID" to 4 for
      // "status".
      when (reader.selectName(options)) {
        0 -> {
          userId = nullableStringAdapter.fromJson(reader)
          userIdSet = true
        }
        1 -> {
          authKey = nullableStringAdapter.fromJson(reader)
          authKeySet = true
        }
        2 -> sabaoSn = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sabaoSn' was null at ${reader.path}")
        3 -> trackingNumber = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'trackingNumber' was null at ${reader.path}")
        4 -> newStatus = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'newStatus' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The constructor is called without userId and authKey, so both take the class defaults. The
    // copy below then replaces only the ones whose key appeared. For example,
    // {"sn":"A","deliveryNumber":"B","status":2} keeps both defaults, while adding "authKey":null
    // sets authKey to null.
    var result = ShippingReportApi.SetOrderStatusRequest(
        sabaoSn = sabaoSn ?: throw JsonDataException("Required property 'sabaoSn' missing at ${reader.path}"),
        trackingNumber = trackingNumber ?: throw JsonDataException("Required property 'trackingNumber' missing at ${reader.path}"),
        newStatus = newStatus ?: throw JsonDataException("Required property 'newStatus' missing at ${reader.path}")
    )
    // Optional properties keep their default values unless present in the JSON.
    result = result.copy(
        userId = if (userIdSet) userId else result.userId,
        authKey = if (authKeySet) authKey else result.authKey
    )
    return result
  }

  fun writeRequest(writer: JsonWriter, request: ShippingReportApi.SetOrderStatusRequest?) {
    if (request == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("testerID")
    // Null optional values go through the null-safe adapter instead of throwing, unlike the three
    // required fields written below.
    nullableStringAdapter.toJson(writer, request.userId)
    writer.name("authKey")
    nullableStringAdapter.toJson(writer, request.authKey)
    writer.name("sn")
    stringAdapter.toJson(writer, request.sabaoSn)
    writer.name("deliveryNumber")
    stringAdapter.toJson(writer, request.trackingNumber)
    writer.name("status")
    intAdapter.toJson(writer, request.newStatus)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ShippingReportApi.SetOrderStatusRequest)"
}
