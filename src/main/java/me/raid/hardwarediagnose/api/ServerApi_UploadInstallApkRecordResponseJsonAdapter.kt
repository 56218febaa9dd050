/*
 * Reads and writes UploadInstallApkRecordResponse as a JSON object with "result" (boolean),
 * "msg_no" (int, held as code) and "info" (optional string). Unknown keys are skipped. result and
 * code must be present and non-null, otherwise JsonDataException is thrown. info may be missing or
 * null.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.api.ServerApi.UploadInstallApkRecordResponse

internal class ServerApi_UploadInstallApkRecordResponseJsonAdapter(`moshi`: Moshi) :
    JsonAdapter<ServerApi.UploadInstallApkRecordResponse>() {
  /**
   * Each name's index is its case number in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no",
      "info")

  private val booleanAdapter: JsonAdapter<Boolean> =
      `moshi`.adapter(Boolean::class.java).nonNull()

  private val intAdapter: JsonAdapter<Int> = `moshi`.adapter(Int::class.java).nonNull()

  private val nullableStringAdapter: JsonAdapter<String?> =
      `moshi`.adapter(String::class.java).nullSafe()

  public override fun fromJson(reader: JsonReader): UploadInstallApkRecordResponse {
    // Nullable locals let the code tell "never seen" apart from a read value until the required
    // checks after the loop.
    var result: Boolean? = null
    var code: Int? = null
    var info: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          result = booleanAdapter.fromJson(reader)
          if (result == null) {
            throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
          }
        }
        1 -> {
          code = intAdapter.fromJson(reader)
          if (code == null) {
            throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
          }
        }
        // A missing "info" key and an explicit null both end as null.
        2 -> info = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // Reached only when the key never appeared, since a null value already failed inside the loop.
    if (result == null) {
      throw JsonDataException("Required property 'result' missing at ${reader.path}")
    }
    if (code == null) {
      throw JsonDataException("Required property 'code' missing at ${reader.path}")
    }
    return UploadInstallApkRecordResponse(result = result,
        code = code, info = info)
  }

  public override fun toJson(writer: JsonWriter, value: UploadInstallApkRecordResponse?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("result")
    booleanAdapter.toJson(writer, value.result)
    // The JSON key msg_no differs from the property name code.
    writer.name("msg_no")
    intAdapter.toJson(writer, value.code)
    writer.name("info")
    nullableStringAdapter.toJson(writer, value.info)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(ServerApi.UploadInstallApkRecordResponse)"
}
