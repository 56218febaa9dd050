/*
 * Reads and writes DualscreenDiagnose.Report as a JSON object with the keys pass, extra, title,
 * testProject and testResult; the Display fields never appear. fromJson collects each known key
 * into a local, skips unknown keys, and requires pass. It then builds a Report from pass alone and
 * copies in whatever fields were present, so missing keys keep the constructor defaults. toJson
 * writes all five keys every time, with extra as null when it is absent.
 */
package me.raid.hardwarediagnose.hardware.dualscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DualscreenDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<DualscreenDiagnose.Report>() {
    /**
     * The order here fixes the index selectName returns: 0 for pass through 4 for testResult. The
     * when branches in fromJson must follow the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pass", "extra", "title",
            "testProject", "testResult")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java).nullSafe()

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    override fun fromJson(reader: JsonReader): DualscreenDiagnose.Report {
        var pass: Boolean? = null
        var extra: String? = null
        // Tracks whether the extra key appeared at all, so an explicit null is applied as given
        // while a missing key falls back to the default.
        var extraSet = false
        var title: String? = null
        var project: Int? = null
        var result: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> pass = this.booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'pass' was null at ${reader.path}")
                1 -> {
                    extra = this.nullableStringAdapter.fromJson(reader)
                    extraSet = true
                }
                2 -> title = this.stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
                3 -> project = this.intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'project' was null at ${reader.path}")
                4 -> result = this.intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // pass is the only required key; every other field has a default.
        pass ?: throw JsonDataException("Required property 'pass' missing at ${reader.path}")

        // Building from pass first lets result default from it. {"pass":true} gives result 1,
        // while {"pass":true,"testResult":0} keeps 0.
        val report = DualscreenDiagnose.Report(pass = pass)
        return report.copy(
                extra = if (extraSet) extra else report.extra,
                title = title ?: report.title,
                project = project ?: report.project,
                result = result ?: report.result
        )
    }

    /**
     * A null Report cannot be written by this adapter itself; callers that need null must wrap it
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: DualscreenDiagnose.Report?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("pass")
        this.booleanAdapter.toJson(writer, value.pass)

        writer.name("extra")
        this.nullableStringAdapter.toJson(writer, value.extra)

        writer.name("title")
        this.stringAdapter.toJson(writer, value.title)

        writer.name("testProject")
        this.intAdapter.toJson(writer, value.project)

        writer.name("testResult")
        this.intAdapter.toJson(writer, value.result)

        writer.endObject()
    }

    /**
     * 49 is only the initial capacity of the builder.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("DualscreenDiagnose.Report").append(')')
    }
}
