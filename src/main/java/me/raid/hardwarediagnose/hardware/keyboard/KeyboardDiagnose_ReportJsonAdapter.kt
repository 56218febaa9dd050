/*
 * Converts KeyboardDiagnose.Report to and from JSON with Moshi, using the names pass, title,
 * testProject and testResult. fromJson reads the fields in any order into nullable locals,
 * requires only pass, and takes the other three from the constructor defaults when they are
 * absent. toJson always writes all four fields in a fixed order. A JSON null for any known field
 * ends reading with a JsonDataException.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KeyboardDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<KeyboardDiagnose.Report>() {
    /**
     * The index order here must match the when branches in fromJson: 0 is pass, 1 is title, 2 is
     * testProject and 3 is testResult.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pass", "title", "testProject", "testResult")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java).nonNull()
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()
    override fun fromJson(reader: JsonReader): KeyboardDiagnose.Report {
        var pass: Boolean? = null
        var title: String? = null
        var project: Int? = null
        var result: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching index into options, or -1 for a name that is not in
            // it.
            when (reader.selectName(options)) {
                0 -> pass = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'pass' was null at ${reader.path}")
                1 -> title = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
                2 -> project = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'project' was null at ${reader.path}")
                3 -> result = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Building first with only pass gives the defaults, and copy then overrides any field that
        // was read. For example, {"pass":true} yields title "Keyboard", project 12 and result 1.
        // {"pass":false,"testResult":1} yields result 1, because the value read from JSON replaces
        // the derived 0.
        val report = KeyboardDiagnose.Report(
            pass = pass ?: throw JsonDataException("Required property 'pass' missing at ${reader.path}")
        )
        // Properties absent from the JSON keep the constructor defaults.
        return report.copy(
            title = title ?: report.title,
            project = project ?: report.project,
            result = result ?: report.result
        )
    }

    override fun toJson(writer: JsonWriter, value: KeyboardDiagnose.Report?) {
        // This adapter rejects null itself; callers that need to write null must wrap it with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pass")
        booleanAdapter.toJson(writer, value.pass)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("testProject")
        intAdapter.toJson(writer, value.project)
        writer.name("testResult")
        intAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    /**
     * 53 is only the builder's initial capacity. The result is
     * "GeneratedJsonAdapter(KeyboardDiagnose.Report)".
     */
    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(")
        append("KeyboardDiagnose.Report")
        append(')')
    }
}
