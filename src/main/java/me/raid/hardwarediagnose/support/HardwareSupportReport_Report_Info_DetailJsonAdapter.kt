/*
 * Converts HardwareSupportReport.Report.Info.Detail to and from a JSON object with the keys
 * "suspicion" and "solved" using Moshi. fromJson reads the keys in any order into nullable locals
 * and skips unknown keys. It then rejects input that lacks either key. toJson always writes both
 * keys in a fixed order. The nested values go through adapters that the constructor takes from the
 * given Moshi instance.
 */
package me.raid.hardwarediagnose.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class HardwareSupportReport_Report_Info_DetailJsonAdapter(moshi: Moshi) :
        JsonAdapter<HardwareSupportReport.Report.Info.Detail>() {

    /**
     * The indices match the when branches below: 0 is "suspicion" and 1 is "solved". selectName
     * returns -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "suspicion", "solved")

    private val suspicionAdapter: JsonAdapter<SupportGuide.Suspicion>

    private val booleanAdapter: JsonAdapter<Boolean>

    init {
        // nonNull() makes these adapters throw on an explicit JSON null instead of returning null.
        this.suspicionAdapter = moshi.adapter(SupportGuide.Suspicion::class.java).nonNull()
        this.booleanAdapter = moshi.adapter(Boolean::class.java).nonNull()
    }

    override fun fromJson(reader: JsonReader): HardwareSupportReport.Report.Info.Detail {
        // These locals stay null until their key is read, which lets the checks after endObject
        // detect absent keys. If a key appears twice, the later value wins.
        var suspicion: SupportGuide.Suspicion? = null
        var solved: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    suspicion = suspicionAdapter.fromJson(reader)
                    if (suspicion == null) {
                        throw JsonDataException("Non-null value 'suspicion' was null at " + reader.path)
                    }
                }
                1 -> {
                    solved = booleanAdapter.fromJson(reader)
                    if (solved == null) {
                        throw JsonDataException("Non-null value 'solved' was null at " + reader.path)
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
        // For example, {"solved": true} leaves suspicion null, so the adapter throws here and
        // names the missing property.
        if (suspicion == null) {
            throw JsonDataException("Required property 'suspicion' missing at " + reader.path)
        }
        if (solved == null) {
            throw JsonDataException("Required property 'solved' missing at " + reader.path)
        }
        return HardwareSupportReport.Report.Info.Detail(
                suspicion = suspicion,
                solved = solved
        )
    }

    override fun toJson(writer: JsonWriter, value: HardwareSupportReport.Report.Info.Detail?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Suspicion is written before solved on every call.
        writer.name("suspicion")
        suspicionAdapter.toJson(writer, value.suspicion)
        writer.name("solved")
        booleanAdapter.toJson(writer, value.solved)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(HardwareSupportReport.Report.Info.Detail)"
    }
}
