/*
 * Converts MemoryDiagnose.Report to and from JSON with Moshi, using the keys pass, info, extra,
 * title, testProject and testResult. fromJson collects each field into a nullable local. It then
 * builds a Report from the two required fields and copies in whichever optional ones were present,
 * so absent fields keep the constructor defaults. toJson writes all six keys in a fixed order.
 * Each value goes through a per-type delegate adapter created once from the Moshi instance passed
 * in.
 */
package me.raid.hardwarediagnose.hardware.memory

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MemoryDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<MemoryDiagnose.Report>() {

    /**
     * selectName returns an index into this list, so the order here must match the branches 0 to 5
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pass", "info", "extra", "title", "testProject",
            "testResult")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java).nonNull()

    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter<Map<String, String>>(Types.newParameterizedType(MutableMap::class.java,
                    String::class.java, String::class.java))
                    .nonNull()

    /**
     * Only extra uses a null-tolerant delegate; every other field's delegate is wrapped with
     * nonNull.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java).nullSafe()

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java).nonNull()

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java).nonNull()

    override fun fromJson(reader: JsonReader): MemoryDiagnose.Report? {
        var pass: Boolean? = null
        var info: Map<String, String>? = null
        var extra: String? = null
        var title: String? = null
        var project: Int? = null
        var result: Int? = null
        // Tells an explicit null extra apart from a missing one: a present null is kept, an absent
        // key falls back to the constructor default.
        var extra_set = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pass = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'pass' was null at " + reader.path)
                1 -> info = mapOfStringStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'info' was null at " + reader.path)
                2 -> {
                    extra = nullableStringAdapter.fromJson(reader)
                    extra_set = true
                }
                3 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'title' was null at " + reader.path)
                4 -> project = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'project' was null at " + reader.path)
                5 -> result = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'result' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // result is derived from pass inside the constructor, so building first and copying
        // afterwards keeps that derived value unless testResult was given: {"pass":true,"info":{}}
        // gives result 1, while adding "testResult":0 gives 0.
        val report = MemoryDiagnose.Report(
                pass = pass ?: throw JsonDataException("Required property 'pass' missing at " + reader.path),
                info = info ?: throw JsonDataException("Required property 'info' missing at " + reader.path)
        )
        return report.copy(
                extra = if (extra_set) extra else report.extra,
                title = title ?: report.title,
                project = project ?: report.project,
                result = result ?: report.result
        )
    }

    override fun toJson(writer: JsonWriter, value: MemoryDiagnose.Report?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pass")
        booleanAdapter.toJson(writer, value.pass)
        writer.name("info")
        mapOfStringStringAdapter.toJson(writer, value.info)
        writer.name("extra")
        // extra is always named even when null; whether a null value appears in the output depends
        // on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.extra)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("testProject")
        intAdapter.toJson(writer, value.project)
        writer.name("testResult")
        intAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(MemoryDiagnose.Report)"
    }
}
