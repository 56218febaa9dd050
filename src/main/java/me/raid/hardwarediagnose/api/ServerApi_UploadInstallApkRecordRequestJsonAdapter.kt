/*
 * Converts UploadInstallApkRecordRequest to and from a JSON object whose keys are testerID,
 * authKey, model, sn, brand, industry and isMT. fromJson reads keys in any order and skips unknown
 * ones. It requires model and sn as non-null strings. It applies testerID and authKey only when
 * their keys appear, so the class defaults survive otherwise. toJson writes all seven keys in one
 * fixed order, handing each value to the adapter for its type.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.api.ServerApi.UploadInstallApkRecordRequest

internal class ServerApi_UploadInstallApkRecordRequestJsonAdapter(`moshi`: Moshi) : JsonAdapter<ServerApi.UploadInstallApkRecordRequest>() {
  /**
   * A key's position in this list is the case number that selectName returns below, so reordering
   * the strings changes which property each key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("testerID", "authKey",
      "model", "sn", "brand", "industry", "isMT")

  private val nullableStringAdapter: JsonAdapter<String?> =
      `moshi`.adapter(String::class.java).nullSafe()

  private val stringAdapter: JsonAdapter<String> = `moshi`.adapter(String::class.java).nonNull()

  private val nullableIntAdapter: JsonAdapter<Int?> = `moshi`.adapter(Int::class.java).nullSafe()

  public override fun fromJson(reader: JsonReader): UploadInstallApkRecordRequest {
    var userId: String? = null
    var authKey: String? = null
    var sabaoModel: String? = null
    var deviceIdentifier: String? = null
    var brand: String? = null
    var industry: Int? = null
    var isMt: Int? = null
    // Properties with defaults are only overridden when present in the JSON
    var userIdSet: Boolean = false
    var authKeySet: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          userId = nullableStringAdapter.fromJson(reader)
          // The flag marks the key as seen even when its value is JSON null, so an explicit null
          // replaces the default with null.
          userIdSet = true
        }
        1 -> {
          authKey = nullableStringAdapter.fromJson(reader)
          authKeySet = true
        }
        2 -> {
          sabaoModel = stringAdapter.fromJson(reader)
          if (sabaoModel == null) {
            throw JsonDataException("Non-null value 'sabaoModel' was null at ${reader.path}")
          }
        }
        3 -> {
          deviceIdentifier = stringAdapter.fromJson(reader)
          if (deviceIdentifier == null) {
            throw JsonDataException("Non-null value 'deviceIdentifier' was null at ${reader.path}")
          }
        }
        4 -> brand = nullableStringAdapter.fromJson(reader)
        // Missing keys and JSON null both leave industry and isMT as null.
        5 -> industry = nullableIntAdapter.fromJson(reader)
        6 -> isMt = nullableIntAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // The in-loop checks only catch explicit nulls; a key that never appeared still leaves its
    // local null, and that case is reported here.
    if (sabaoModel == null) {
      throw JsonDataException("Required property 'sabaoModel' missing at ${reader.path}")
    }
    if (deviceIdentifier == null) {
      throw JsonDataException("Required property 'deviceIdentifier' missing at ${reader.path}")
    }
    // userId and authKey are left out so the constructor defaults fill them. The copy then
    // overlays only the keys that were seen. For example, {"model":"X","sn":"1","testerID":null}
    // yields userId null and the default authKey.
    val result: UploadInstallApkRecordRequest = UploadInstallApkRecordRequest(
        sabaoModel = sabaoModel,
        deviceIdentifier = deviceIdentifier,
        brand = brand,
        industry = industry,
        isMt = isMt)
    return result.copy(
        userId = if (userIdSet) userId else result.userId,
        authKey = if (authKeySet) authKey else result.authKey)
  }

  public override fun toJson(writer: JsonWriter, value: UploadInstallApkRecordRequest?): Unit {
    // A null top-level value is rejected; callers needing null output must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("testerID")
    nullableStringAdapter.toJson(writer, value.userId)
    writer.name("authKey")
    nullableStringAdapter.toJson(writer, value.authKey)
    writer.name("model")
    stringAdapter.toJson(writer, value.sabaoModel)
    writer.name("sn")
    stringAdapter.toJson(writer, value.deviceIdentifier)
    writer.name("brand")
    nullableStringAdapter.toJson(writer, value.brand)
    writer.name("industry")
    nullableIntAdapter.toJson(writer, value.industry)
    writer.name("isMT")
    nullableIntAdapter.toJson(writer, value.isMt)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(ServerApi.UploadInstallApkRecordRequest)"
}
