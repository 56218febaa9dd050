/*
 * Reads and writes HardwareSupportReport.Report as a JSON object. fromJson collects the five known
 * keys and skips the rest. It requires pass and testInfo to construct the Report, then copies in
 * title, project and result only when they were present, so otherwise those fields keep their
 * constructor defaults. toJson writes all five keys, storing project and result under testProject
 * and testResult.
 */
package me.raid.hardwarediagnose.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class HardwareSupportReport_ReportJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HardwareSupportReport.Report>() {
    /**
     * The order fixes the indexes matched in fromJson: 0 pass, 1 testInfo, 2 title, 3 testProject,
     * 4 testResult.
     */
    private val options = JsonReader.Options.of(
        "pass", "testInfo", "title", "testProject",
        "testResult"
    )

    private val booleanAdapter = moshi.adapter(Boolean::class.java)
        .nonNull()

    private val infoAdapter = moshi.adapter(HardwareSupportReport.Report.Info::class.java)
        .nonNull()

    private val stringAdapter = moshi.adapter(String::class.java)
        .nonNull()

    private val intAdapter = moshi.adapter(Int::class.java)
        .nonNull()

    /**
     * Only pass and testInfo are mandatory. A null value for any key present in the input is
     * rejected as soon as it is read, while a missing mandatory key is reported after the object
     * is closed. If a key repeats, the later value wins.
     */
    override fun fromJson(reader: JsonReader): HardwareSupportReport.Report {
        var pass: Boolean? = null
        var info: HardwareSupportReport.Report.Info? = null
        var title: String? = null
        var project: Int? = null
        var result: Int? = null
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The key is unknown (index -1), so its name and value are both skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> pass = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'pass' was null at ${reader.path}"
                    )
                1 -> info = infoAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testInfo' was null at ${reader.path}"
                    )
                2 -> title = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'title' was null at ${reader.path}"
                    )
                // The JSON key testProject fills project.
                3 -> project = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'project' was null at ${reader.path}"
                    )
                4 -> result = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'result' was null at ${reader.path}"
                    )
            }
        }

        reader.endObject()

        // Constructed with only the two required properties. title, project and result come from
        // defaults here and are replaced by the copy below only if the JSON supplied them. For
        // example, {"pass":true,"testInfo":{...},"testResult":2} keeps the default title and
        // project but sets result to 2.
        val report = HardwareSupportReport.Report(
            pass = pass ?: throw JsonDataException(
                "Required property 'pass' missing at ${reader.path}"
            ),
            testInfo = info ?: throw JsonDataException(
                "Required property 'testInfo' missing at ${reader.path}"
            )
        )
        // Properties with defaults keep them unless present in the JSON
        return report.copy(
            title = title ?: report.title,
            project = project ?: report.project,
            result = result ?: report.result,
        )
    }

    /**
     * A null Report throws; otherwise all five keys are written, including the defaulted ones, so
     * reading the output back restores the same values.
     */
    override fun toJson(writer: JsonWriter, value: HardwareSupportReport.Report?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("pass")
        booleanAdapter.toJson(writer, value.pass)
        writer.name("testInfo")
        infoAdapter.toJson(writer, value.testInfo)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("testProject")
        intAdapter.toJson(writer, value.project)
        writer.name("testResult")
        intAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(HardwareSupportReport.Report)"
}
