/*
 * Converts WifiDiagnose.Report to and from a JSON object whose single known key is info.
 * readReport walks the object's names, parses info with a non-null map adapter and skips any other
 * name. It then builds the Report, or throws when info never appeared, while writeReport emits
 * only the info map. Both overridden adapter methods delegate to these public functions.
 */
package me.raid.hardwarediagnose.hardware.wifi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class WifiDiagnose_ReportJsonAdapter(moshi: Moshi) :
        JsonAdapter<WifiDiagnose.Report>() {
    /**
     * Matching names against this list lets selectName return 0 for info and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options
            .of("info")
    private val mapOfStringNullableStringAdapter:
            JsonAdapter<Map<String, String?>> =
            moshi.adapter<Map<String, String?>>(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            String::class.java))
        .nonNull()

    override fun fromJson(reader: JsonReader): WifiDiagnose.Report =
            readReport(reader)

    override fun toJson(writer: JsonWriter, value: WifiDiagnose.Report?) {
        writeReport(writer, value)
    }

    public fun readReport(reader: JsonReader): WifiDiagnose.Report {
        var info: Map<String, String?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    info = mapOfStringNullableStringAdapter.fromJson(reader)
                    if (info == null) {
                        throw JsonDataException("Non-null value 'info' was null at " +
                                reader.path)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // info stays null when the key is absent, for example for an empty object {}, and then the
        // Report cannot be built.
        return WifiDiagnose.Report(
            info = info ?: throw JsonDataException("Required property 'info' missing at " +
                    reader.path)
            )
    }

    public fun writeReport(writer: JsonWriter, value: WifiDiagnose.Report?) {
        // Null reports are refused; callers wanting null output must wrap the adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("info")
        mapOfStringNullableStringAdapter.toJson(writer, value.info)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("WifiDiagnose.Report").append(')')
        }
}
