/*
 * Converts ServerApi.SendReportResponse to and from a JSON object whose "result", "msg_no" and
 * "info" keys hold success, msgNo and message. It uses the same key names as the model-rules
 * response, except that "info" here is a single string rather than a list. Reading collects each
 * known value, skips unknown keys and then requires all three. Writing emits the three keys in a
 * fixed order.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * @see ServerApi.SendReportResponse
 * */
class ServerApi_SendReportResponseJsonAdapter(moshi: Moshi) :
  JsonAdapter<ServerApi.SendReportResponse>() {

  /**
   * These are the same key names as in the QueryModelRulesResponse adapter, so only the target
   * type decides how "info" is read.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no", "info")

  /**
   * javaPrimitiveType asks Moshi for the primitive boolean adapter, and nonNull turns a JSON null
   * into an error.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
    moshi.adapter(Boolean::class.javaPrimitiveType).nonNull()

  private val intAdapter: JsonAdapter<Int> =
    moshi.adapter(Int::class.javaPrimitiveType).nonNull()

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

  override fun fromJson(reader: JsonReader): ServerApi.SendReportResponse? =
    reader.readSendReportResponse()

  override fun toJson(writer: JsonWriter, value: ServerApi.SendReportResponse?) =
    writer.writeSendReportResponse(value)

  private fun JsonReader.readSendReportResponse(): ServerApi.SendReportResponse {
    var success: Boolean? = null
    var msgNo: Int? = null
    var message: String? = null
    beginObject()
    // A repeated key overwrites the earlier value, and the loop ends when hasNext reaches the
    // closing brace.
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          success = booleanAdapter.fromJson(this)
          if (success == null) {
            throw JsonDataException(
              "Non-null value 'success' was null at ${getPath()}"
            )
          }
        }
        1 -> {
          msgNo = intAdapter.fromJson(this)
          if (msgNo == null) {
            throw JsonDataException(
              "Non-null value 'msgNo' was null at ${getPath()}"
            )
          }
        }
        2 -> {
          message = stringAdapter.fromJson(this)
          if (message == null) {
            throw JsonDataException(
              "Non-null value 'message' was null at ${getPath()}"
            )
          }
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // Presence checks run in declaration order, so an object missing both "result" and "info"
    // reports 'success' first.
    if (success == null) {
      throw JsonDataException("Required property 'success' missing at ${getPath()}")
    }
    if (msgNo == null) {
      throw JsonDataException("Required property 'msgNo' missing at ${getPath()}")
    }
    if (message == null) {
      throw JsonDataException("Required property 'message' missing at ${getPath()}")
    }
    // Example: {"msg_no":3,"info":"ok","result":false} reads to success = false, msgNo = 3 and
    // message = "ok", whatever the key order.
    return ServerApi.SendReportResponse(success = success, msgNo = msgNo, message = message)
  }

  private fun JsonWriter.writeSendReportResponse(response: ServerApi.SendReportResponse?) {
    // Throws for a null response, so writing null needs a nullSafe() wrapper.
    if (response == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    beginObject()
    name("result")
    booleanAdapter.toJson(this, response.success)
    name("msg_no")
    intAdapter.toJson(this, response.msgNo)
    name("info")
    stringAdapter.toJson(this, response.message)
    endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ServerApi.SendReportResponse)"
}
