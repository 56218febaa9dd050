/*
 * Maps ServerApi.QueryModelRulesResponse.ModelRule to a JSON object with the string keys "model"
 * and "version", where "version" carries the buildNumber property. The reader gathers both values
 * in locals and builds a rule only if each was present and non-null. The writer emits both keys in
 * a fixed order through the same string adapter.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * @see ServerApi.QueryModelRulesResponse.ModelRule
 * */
class ServerApi_QueryModelRulesResponse_ModelRuleJsonAdapter(moshi: Moshi) :
  JsonAdapter<ServerApi.QueryModelRulesResponse.ModelRule>() {

  private val options: JsonReader.Options =
    JsonReader.Options.of("model", "version")

  /**
   * One string adapter serves both fields, and nonNull makes a JSON null fail instead of yielding
   * null.
   */
  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java).nonNull()

  override fun fromJson(reader: JsonReader): ServerApi.QueryModelRulesResponse.ModelRule? =
    reader.readModelRule()

  override fun toJson(
    writer: JsonWriter,
    value: ServerApi.QueryModelRulesResponse.ModelRule?
  ) = writer.writeModelRule(value)

  private fun JsonReader.readModelRule(): ServerApi.QueryModelRulesResponse.ModelRule {
    var modelName: String? = null
    // Filled from the "version" key, since no key named buildNumber is matched.
    var buildNumber: String? = null
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          modelName = stringAdapter.fromJson(this)
          if (modelName == null) {
            throw JsonDataException(
              "Non-null value 'model' was null at ${getPath()}"
            )
          }
        }
        1 -> {
          buildNumber = stringAdapter.fromJson(this)
          if (buildNumber == null) {
            throw JsonDataException(
              "Non-null value 'buildNumber' was null at ${getPath()}"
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
    // These checks after endObject catch keys that never appeared and let Kotlin smart-cast both
    // locals to String.
    if (modelName == null) {
      throw JsonDataException("Required property 'model' missing at ${getPath()}")
    }
    // Example: {"model":"A"} passes the check above but throws here, because both properties are
    // required.
    if (buildNumber == null) {
      throw JsonDataException("Required property 'buildNumber' missing at ${getPath()}")
    }
    return ServerApi.QueryModelRulesResponse.ModelRule(
      model = modelName,
      buildNumber = buildNumber
    )
  }

  private fun JsonWriter.writeModelRule(rule: ServerApi.QueryModelRulesResponse.ModelRule?) {
    // A null rule throws here, so a nullable rule has to be written through a nullSafe() wrapper.
    if (rule == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    beginObject()
    name("model")
    stringAdapter.toJson(this, rule.model)
    name("version")
    stringAdapter.toJson(this, rule.buildNumber)
    endObject()
  }

  override fun toString(): String =
    "GeneratedJsonAdapter(ServerApi.QueryModelRulesResponse.ModelRule)"
}
