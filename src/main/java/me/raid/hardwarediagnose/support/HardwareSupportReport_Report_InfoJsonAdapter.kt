/*
 * Maps HardwareSupportReport.Report.Info to and from a JSON object with the keys problem, note,
 * model and details. problem, model and details are required and may not be null; note is optional
 * and may be null; unknown keys are skipped. No property has a default here, so the Info is built
 * directly from the collected values without a copy step.
 */
package me.raid.hardwarediagnose.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class HardwareSupportReport_Report_InfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HardwareSupportReport.Report.Info>() {
    /**
     * The index of each key selects the branch in fromJson; the key model is stored in
     * targetModel.
     */
    private val options = JsonReader.Options.of(
        "problem", "note", "model",
        "details"
    )

    private val stringAdapter = moshi.adapter(String::class.java)
        .nonNull()

    private val nullableStringAdapter = moshi.adapter(String::class.java)
        .nullSafe()

    /**
     * Builds the List<Detail> type so Moshi can resolve the element adapter; nonNull makes a JSON
     * null list an error instead of an empty list.
     */
    private val listOfDetailAdapter =
        moshi.adapter<List<HardwareSupportReport.Report.Info.Detail>>(
            Types.newParameterizedType(
                List::class.java,
                HardwareSupportReport.Report.Info.Detail::class.java
            )
        ).nonNull()

    /**
     * If a key repeats, the later value wins, since each branch reassigns its local; note remains
     * null when it is absent or explicitly null.
     */
    override fun fromJson(reader: JsonReader): HardwareSupportReport.Report.Info {
        var problem: String? = null
        var note: String? = null
        var targetModel: String? = null
        var details: List<HardwareSupportReport.Report.Info.Detail>? = null
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown key (index -1): skip both the name and its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> problem = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'problem' was null at ${reader.path}"
                    )
                1 -> note = nullableStringAdapter.fromJson(reader)
                // The JSON key model is read into targetModel, and toJson writes it back under
                // model.
                2 -> targetModel = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'targetModel' was null at ${reader.path}"
                    )
                3 -> details = listOfDetailAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'details' was null at ${reader.path}"
                    )
            }
        }

        reader.endObject()

        // A missing problem, model or details throws JsonDataException after the closing brace has
        // been consumed.
        return HardwareSupportReport.Report.Info(
            problem = problem ?: throw JsonDataException(
                "Required property 'problem' missing at ${reader.path}"
            ),
            note = note,
            targetModel = targetModel ?: throw JsonDataException(
                "Required property 'targetModel' missing at ${reader.path}"
            ),
            details = details ?: throw JsonDataException(
                "Required property 'details' missing at ${reader.path}"
            )
        )
    }

    /**
     * A null Info throws NullPointerException; wrap the adapter with nullSafe to write null.
     */
    override fun toJson(writer: JsonWriter, value: HardwareSupportReport.Report.Info?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("problem")
        stringAdapter.toJson(writer, value.problem)
        writer.name("note")
        nullableStringAdapter.toJson(writer, value.note)
        writer.name("model")
        stringAdapter.toJson(writer, value.targetModel)
        writer.name("details")
        listOfDetailAdapter.toJson(writer, value.details)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(HardwareSupportReport.Report.Info)"
}
