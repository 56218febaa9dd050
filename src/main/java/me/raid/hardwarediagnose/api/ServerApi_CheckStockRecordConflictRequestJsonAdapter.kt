/*
 * Converts ServerApi.CheckStockRecordConflictRequest to and from a JSON object with the keys
 * testerID, authKey and sn, where sn maps to the property deviceIdentifier. toJson and fromJson
 * forward to write and read. write always emits the three keys in that order, and userId and
 * authKey may be written as JSON null. read accepts the keys in any order and ignores unknown
 * ones. It requires sn to be present and non-null. It overrides the class's userId and authKey
 * values only when their keys were present in the input.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerApi_CheckStockRecordConflictRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ServerApi.CheckStockRecordConflictRequest>() {
    override fun toJson(writer: JsonWriter, value: ServerApi.CheckStockRecordConflictRequest?) {
        write(writer, value)
    }

    override fun fromJson(reader: JsonReader): ServerApi.CheckStockRecordConflictRequest {
        return read(reader)
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ServerApi.CheckStockRecordConflictRequest)"
    }

    /**
     * selectName returns the index of a matched name in this list, so its order has to stay in
     * step with the when branches in read.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("testerID", "authKey", "sn")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

    fun write(writer: JsonWriter, request: ServerApi.CheckStockRecordConflictRequest?) {
        // Only a non-null request can be written; null must be handled by a wrapping nullSafe
        // adapter.
        request ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("testerID")
        nullableStringAdapter.toJson(writer, request.userId)
        writer.name("authKey")
        nullableStringAdapter.toJson(writer, request.authKey)
        writer.name("sn")
        stringAdapter.toJson(writer, request.deviceIdentifier)
        writer.endObject()
    }

    fun read(reader: JsonReader): ServerApi.CheckStockRecordConflictRequest {
        var userId: String? = null
        var authKey: String? = null
        var serialNumber: String? = null

        // These flags separate an absent key from one explicitly set to null, since both leave the
        // value variable null.
        var userIdSet = false
        var authKeySet = false

        reader.beginObject() // begin json object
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
                // An explicit JSON null for sn fails immediately, because deviceIdentifier cannot
                // be null.
                2 -> {
                    serialNumber = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'deviceIdentifier' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader positioned at the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject() // end json object

        // This covers the case where the sn key never appeared at all.
        serialNumber ?: throw JsonDataException("Required property 'deviceIdentifier' missing at ${reader.path}")

        // The object is built from the required field alone, so userId and authKey begin with the
        // data class's own values. The copy keeps those unless the key was read. For example,
        // input with only "sn" keeps both of them.
        val result = ServerApi.CheckStockRecordConflictRequest(
            deviceIdentifier = serialNumber
        )

        return result.copy(
            userId = if (userIdSet) userId else result.userId,
            authKey = if (authKeySet) authKey else result.authKey
        )
    }
}
