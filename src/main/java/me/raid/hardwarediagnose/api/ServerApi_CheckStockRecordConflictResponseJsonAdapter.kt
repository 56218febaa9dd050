/*
 * Converts ServerApi.CheckStockRecordConflictResponse to and from a JSON object with the keys
 * result, msg_no and info. Here msg_no maps to the property code, and info is a plain nullable
 * string. write always emits all three keys in that order, writing JSON null for a null info. read
 * consumes the keys in any order and skips unrecognised ones. It throws JsonDataException if
 * result or msg_no is null or missing, and leaves info null when that key is absent or null.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerApi_CheckStockRecordConflictResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ServerApi.CheckStockRecordConflictResponse>() {
    override fun toJson(writer: JsonWriter, value: ServerApi.CheckStockRecordConflictResponse?) {
        write(writer, value)
    }

    override fun fromJson(reader: JsonReader): ServerApi.CheckStockRecordConflictResponse {
        return read(reader)
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ServerApi.CheckStockRecordConflictResponse)"
    }

    /**
     * Branch numbers in read are the positions of these names, so the two must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no", "info")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()
    /**
     * Because of nullSafe, a JSON null info reads as null and a null info writes as JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()

    fun write(writer: JsonWriter, response: ServerApi.CheckStockRecordConflictResponse?) {
        response ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("result")
        booleanAdapter.toJson(writer, response.result)
        writer.name("msg_no")
        intAdapter.toJson(writer, response.code)
        writer.name("info")
        nullableStringAdapter.toJson(writer, response.info)
        writer.endObject()
    }

    fun read(reader: JsonReader): ServerApi.CheckStockRecordConflictResponse {
        var result: Boolean? = null
        var msgNo: Int? = null
        var info: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    val value = booleanAdapter.fromJson(reader)
                    // An explicit null for result is rejected at once, with the reader's current
                    // path in the message.
                    if (value != null) result = value else throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                }
                1 -> {
                    val value = intAdapter.fromJson(reader)
                    if (value != null) msgNo = value else throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                }
                2 -> info = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unknown key's value is discarded whole, whatever its type.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys are detected only here, after endObject. If both are absent, the
        // result error is thrown first.
        return ServerApi.CheckStockRecordConflictResponse(
            result = result ?: throw JsonDataException("Required property 'result' missing at ${reader.path}"),
            code = msgNo ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
            info = info
        )
    }
}
