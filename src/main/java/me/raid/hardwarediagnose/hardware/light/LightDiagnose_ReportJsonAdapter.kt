/*
 * Reads and writes Report as a JSON object with the keys pass, lights, extra, title, testProject
 * and testResult. Reading first gathers each known key into a nullable local. It then builds the
 * report from the required fields and copies in any defaulted fields that were present. Writing
 * always emits the keys in the same fixed order.
 */
package me.raid.hardwarediagnose.hardware.light

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import me.raid.hardwarediagnose.hardware.light.LightDiagnose.Report

@Suppress("unused")
class LightDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<Report>() {

    /**
     * The position of each name here is the index that selectName returns and that readReport
     * matches in its when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pass",
        "lights", "extra", "title", "testProject", "testResult")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java)
            .nonNull()
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java,
            String::class.java)).nonNull()
    /**
     * Only extra goes through a null-tolerant adapter. Every other field fails when its JSON value
     * is null.
     */
    private val nullableStringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java).nullSafe()
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java).nonNull()
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java).nonNull()

    override fun toString(): String = "GeneratedJsonAdapter(LightDiagnose.Report)"

    override fun fromJson(reader: JsonReader): LightDiagnose.Report? {
        return readReport(reader)
    }

    @Suppress("NAME_SHADOWING")
    fun readReport(reader: JsonReader): LightDiagnose.Report {
        var pass: Boolean? = null
        var lights: List<String>? = null
        var extra: String? = null
        var title: String? = null
        var project: Int? = null
        var result: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // An index of -1 means a key not in options. Both that key and its value are skipped,
            // so an unknown key never fails the read.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a non-null field throws here, before the object is
                // finished.
                0 -> pass =
                    booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'pass' was null at ${reader.path}")
                1 -> lights =
                    listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'lights' was null at ${reader.path}")
                2 -> extra =
                    nullableStringAdapter.fromJson(reader)
                3 -> title =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'title' was null at ${reader.path}")
                4 -> project =
                    intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'project' was null at ${reader.path}")
                5 -> result =
                    intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'result' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // A missing pass or lights throws, but a missing extra stays null. When testResult is
        // absent, the constructor derives result from pass. For example, {"pass":true,"lights":[]}
        // reads back with result 1.
        val report = LightDiagnose.Report(
                pass = pass ?: throw JsonDataException("Required property 'pass' missing at ${reader.path}"),
                lights = lights ?: throw JsonDataException("Required property 'lights' missing at ${reader.path}"),
                extra = extra
                )
        // Keys that were present replace the constructor defaults. A stored testResult overrides
        // the derived value even when it disagrees with pass, for example pass false with
        // testResult 1.
        return report.copy(
                title = title ?: report.title,
                project = project ?: report.project,
                result = result ?: report.result
        )
    }

    override fun toJson(writer: JsonWriter,
            report: LightDiagnose.Report?) {
        // Null reports are refused outright. The message points callers that need nulls to wrap
        // this adapter with nullSafe().
        if (report == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pass")
        booleanAdapter.toJson(writer, report.pass)
        writer.name("lights")
        listOfStringAdapter.toJson(writer, report.lights)
        writer.name("extra")
        nullableStringAdapter.toJson(writer, report.extra)
        writer.name("title")
        stringAdapter.toJson(writer, report.title)
        writer.name("testProject")
        intAdapter.toJson(writer, report.project)
        writer.name("testResult")
        intAdapter.toJson(writer, report.result)
        writer.endObject()
    }
}
