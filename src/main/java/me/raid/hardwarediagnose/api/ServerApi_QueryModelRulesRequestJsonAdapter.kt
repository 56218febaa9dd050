/*
 * Converts ServerApi.QueryModelRulesRequest to and from a JSON object with a single "model" key.
 * fromJson and toJson hand off to private reader and writer extensions, which share the options
 * table and a string adapter that allows null. On read, a missing key keeps the request's own
 * default, but a key that is present replaces it, even when its value is JSON null.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * @see ServerApi.QueryModelRulesRequest
 * */
class ServerApi_QueryModelRulesRequestJsonAdapter(moshi: Moshi) :
  JsonAdapter<ServerApi.QueryModelRulesRequest>() {

  /**
   * selectName returns a name's position in this table, so 0 means "model" and -1 means any other
   * name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("model")
  private val nullableStringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java).nullSafe()

  override fun fromJson(reader: JsonReader): ServerApi.QueryModelRulesRequest? =
    reader.readRequest()

  override fun toJson(writer: JsonWriter, value: ServerApi.QueryModelRulesRequest?) =
    writer.writeRequest(value)

  private fun JsonReader.readRequest(): ServerApi.QueryModelRulesRequest {
    var result: String? = null

    // Tells an absent key apart from an explicit null, because result is null in both cases.
    var modelSet = false
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          result = nullableStringAdapter.fromJson(this)
          modelSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // An absent "model" keeps the default value of the request.
    val request = ServerApi.QueryModelRulesRequest()
    // Example: {} yields the default model, {"model":null} yields model = null, and {"model":"X1"}
    // yields "X1".
    return request.copy(
      model = if (modelSet) result else request.model
    )
  }

  private fun JsonWriter.writeRequest(request: ServerApi.QueryModelRulesRequest?) {
    // Null is rejected here, so callers that write nullable requests must wrap this adapter in
    // nullSafe().
    if (request == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    beginObject()
    name("model")
    nullableStringAdapter.toJson(this, request.model)
    endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ServerApi.QueryModelRulesRequest)"
}
