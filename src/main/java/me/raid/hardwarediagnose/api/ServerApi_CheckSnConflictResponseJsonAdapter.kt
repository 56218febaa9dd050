/*
 * Converts ServerApi.CheckSnConflictResponse to and from a JSON object with the keys result,
 * msg_no and info. The key msg_no maps to the property code, and info holds a nested Info object
 * that Moshi's adapter for that type handles. write always emits the three keys in that order,
 * with info as JSON null when absent. read takes the keys in any order and skips unknown ones. It
 * fails unless both result and msg_no are present and non-null, while info stays null when the key
 * is missing or null.
 */
package me.raid.hardwarediagnose.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerApi_CheckSnConflictResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ServerApi.CheckSnConflictResponse>() {
    override fun toJson(writer: JsonWriter, value: ServerApi.CheckSnConflictResponse?) {
        write(writer, value)
    }

    override fun fromJson(reader: JsonReader): ServerApi.CheckSnConflictResponse {
        return read(reader)
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ServerApi.CheckSnConflictResponse)"
    }

    /**
     * The index of each name here is what selectName returns in read, matching branches 0, 1 and
     * 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("result", "msg_no", "info")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()
    /**
     * Because of nullSafe, a JSON null is read as a null Info and a null info is written as JSON
     * null, without reaching the Info adapter.
     */
    private val nullableInfoAdapter: JsonAdapter<ServerApi.CheckSnConflictResponse.Info?> = moshi.adapter(ServerApi.CheckSnConflictResponse.Info::class.java).nullSafe()

    fun write(writer: JsonWriter, response: ServerApi.CheckSnConflictResponse?) {
        response ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("result")
        booleanAdapter.toJson(writer, response.result)
        writer.name("msg_no")
        intAdapter.toJson(writer, response.code)
        writer.name("info")
        nullableInfoAdapter.toJson(writer, response.info)
        writer.endObject()
    }

    fun read(reader: JsonReader): ServerApi.CheckSnConflictResponse {
        var result: Boolean? = null
        var msgNo: Int? = null
        var info: ServerApi.CheckSnConflictResponse.Info? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    val value = booleanAdapter.fromJson(reader)
                    // An explicit null for result is reported as a null value, which differs from
                    // the missing-key error raised at construction.
                    if (value != null) result = value else throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                }
                1 -> {
                    val value = intAdapter.fromJson(reader)
                    if (value != null) msgNo = value else throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                }
                2 -> info = nullableInfoAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its value are both skipped, so an unknown key with a nested
                    // value does not disturb the parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The required checks run here, after the whole object is consumed. The error path is
        // therefore the parent's, and the first missing property checked, result, is the one
        // reported.
        return ServerApi.CheckSnConflictResponse(
            result = result ?: throw JsonDataException("Required property 'result' missing at ${reader.path}"),
            code = msgNo ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
            info = info
        )
    }
}
