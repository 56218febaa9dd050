/*
 * Reads and writes ServerApi.QueryModelRulesResponse, mapping the JSON keys "result", "msg_no" and
 * "info" to the properties result, code and rules. Reading walks the object once and stores each
 * recognised value in a local. It then checks that all three were seen before it builds the
 * response. Writing always emits all three keys in that fixed order. The rules list goes through a
 * list adapter that Moshi builds from the element type.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * @see ServerApi.QueryModelRulesResponse
 * */
class ServerApi_QueryModelRulesResponseJsonAdapter(moshi: Moshi) :
  JsonAdapter<ServerApi.QueryModelRulesResponse>() {

  /**
   * Positions here drive the when branches in readResponse: 0 is "result", 1 is "msg_no" and 2 is
   * "info".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no", "info")

  private val booleanAdapter: JsonAdapter<Boolean> =
    moshi.adapter(Boolean::class.javaPrimitiveType).nonNull()

  private val intAdapter: JsonAdapter<Int> =
    moshi.adapter(Int::class.javaPrimitiveType).nonNull()

  /**
   * Types.newParameterizedType keeps the ModelRule element type, which a plain List class would
   * lose to generic erasure.
   */
  private val listOfModelRuleAdapter:
    JsonAdapter<List<ServerApi.QueryModelRulesResponse.ModelRule>> =
    moshi.adapter<List<ServerApi.QueryModelRulesResponse.ModelRule>>(
      Types.newParameterizedType(
        List::class.java, ServerApi.QueryModelRulesResponse.ModelRule::class.java
      )
    ).nonNull()

  override fun fromJson(reader: JsonReader): ServerApi.QueryModelRulesResponse? =
    reader.readResponse()

  override fun toJson(writer: JsonWriter, value: ServerApi.QueryModelRulesResponse?) =
    writer.writeResponse(value)

  private fun JsonReader.readResponse(): ServerApi.QueryModelRulesResponse {
    var result: Boolean? = null
    var code: Int? = null
    var rules: List<ServerApi.QueryModelRulesResponse.ModelRule>? = null
    beginObject()
    // Keys may come in any order, and if a key repeats, the later value overwrites the earlier
    // one.
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          result = booleanAdapter.fromJson(this)
          if (result == null) {
            throw JsonDataException(
              "Non-null value 'result' was null at ${getPath()}"
            )
          }
        }
        1 -> {
          code = intAdapter.fromJson(this)
          if (code == null) {
            throw JsonDataException(
              "Non-null value 'code' was null at ${getPath()}"
            )
          }
        }
        2 -> {
          rules = listOfModelRuleAdapter.fromJson(this)
          if (rules == null) {
            throw JsonDataException(
              "Non-null value 'rules' was null at ${getPath()}"
            )
          }
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          // skipValue follows skipName so the reader moves past the whole unknown entry, nested
          // objects included, and stays lined up for the next name.
          skipValue()
        }
      }
    }
    endObject()
    // These checks throw for absent keys and also smart-cast the locals to non-null for the
    // constructor; an empty object {} fails on 'result' first.
    if (result == null) {
      throw JsonDataException("Required property 'result' missing at ${getPath()}")
    }
    if (code == null) {
      throw JsonDataException("Required property 'code' missing at ${getPath()}")
    }
    if (rules == null) {
      throw JsonDataException("Required property 'rules' missing at ${getPath()}")
    }
    // Example: {"result":true,"msg_no":0,"info":[]} gives result = true, code = 0 and an empty
    // rules list.
    return ServerApi.QueryModelRulesResponse(
      result = result,
      code = code,
      rules = rules
    )
  }

  private fun JsonWriter.writeResponse(response: ServerApi.QueryModelRulesResponse?) {
    if (response == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    beginObject()
    name("result")
    booleanAdapter.toJson(this, response.result)
    name("msg_no")
    intAdapter.toJson(this, response.code)
    name("info")
    listOfModelRuleAdapter.toJson(this, response.rules)
    endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ServerApi.QueryModelRulesResponse)"
}
