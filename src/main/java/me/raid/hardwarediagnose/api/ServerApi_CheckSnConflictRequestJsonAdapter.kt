/*
 * Converts ServerApi.CheckSnConflictRequest to and from a JSON object with the keys testerID,
 * authKey, model and sn, which map to userId, authKey, sabaoModel and sabaoSn. The Moshi entry
 * points toJson and fromJson pass straight to write and read. write always emits all four keys in
 * that order, and the two nullable ones may be written as JSON null. read accepts the keys in any
 * order and skips unknown keys. It requires model and sn to be present and non-null. It replaces
 * the request's own userId and authKey values only when their keys actually appeared.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerApi_CheckSnConflictRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ServerApi.CheckSnConflictRequest>() {
    override fun toJson(writer: JsonWriter, value: ServerApi.CheckSnConflictRequest?) {
        write(writer, value)
    }

    override fun fromJson(reader: JsonReader): ServerApi.CheckSnConflictRequest {
        return read(reader)
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ServerApi.CheckSnConflictRequest)"
    }

    /**
     * The position of each name here is the index that selectName returns in read, so reordering
     * this list means renumbering the when branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("testerID", "authKey", "model", "sn")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java).nullSafe()

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java).nonNull()

    fun write(writer: JsonWriter, request: ServerApi.CheckSnConflictRequest?) {
        // A null request is rejected, because this adapter can only write an object.
        request ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("testerID")
        nullableStringAdapter.toJson(writer, request.userId)
        writer.name("authKey")
        nullableStringAdapter.toJson(writer, request.authKey)
        writer.name("model")
        stringAdapter.toJson(writer, request.sabaoModel)
        writer.name("sn")
        stringAdapter.toJson(writer, request.sabaoSn)
        writer.endObject()
    }

    fun read(reader: JsonReader): ServerApi.CheckSnConflictRequest {
        reader.beginObject()
        var userId: String? = null
        var authKey: String? = null
        var model: String? = null
        var sn: String? = null
        var userIdSet = false
        var authKeySet = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    userIdSet = true
                }
                1 -> {
                    authKey = nullableStringAdapter.fromJson(reader)
                    authKeySet = true
                }
                // An explicit JSON null for model fails here straight away, instead of being
                // treated like a missing key.
                2 -> model = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sabaoModel' was null at " + reader.path)
                3 -> sn = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sabaoSn' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the unmatched name and its whole value, including any nested object or
                    // array, must be consumed, or the next hasNext/selectName would be out of
                    // step.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Reaching this point with model still null means the key never appeared, so this is the
        // missing-key error rather than the null-value one.
        model ?: throw JsonDataException("Required property 'sabaoModel' missing at " + reader.path)
        sn ?: throw JsonDataException("Required property 'sabaoSn' missing at " + reader.path)
        // Only the required fields are passed, so userId and authKey start from the data class's
        // own values. The copy below swaps in the parsed ones only if their key was seen. For
        // example, "testerID": null gives a null userId, while an absent testerID keeps the
        // class's value.
        val result = ServerApi.CheckSnConflictRequest(
            sabaoModel = model,
            sabaoSn = sn
        )

        return result.copy(
            userId = if (userIdSet) userId else result.userId,
            authKey = if (authKeySet) authKey else result.authKey
        )
    }
}
