/*
 * Converts HardwareSupportReport to and from a JSON object, using adapters obtained from the
 * shared Moshi instance for each field. fromJson stores every recognised key in a local variable
 * and skips unknown keys. It then builds the report from the required values and uses copy to lay
 * any optional values found in the JSON on top, so absent optional fields keep their constructor
 * defaults. toJson writes all thirteen keys under the same names fromJson accepts. The JSON keys
 * orderNumber, testQualifiedNumber and testInfo map to orderNo, qualifiedNumber and reports.
 */
package me.raid.hardwarediagnose.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.hardware.HardwareDiagnoseSettings

class HardwareSupportReportJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HardwareSupportReport>() {
    /**
     * Each key's position here is the index selectName returns, and the when branches in fromJson
     * match on those indexes, so inserting a key in the middle would shift every later branch.
     */
    private val options = JsonReader.Options.of(
        "title", "orderNumber", "testQualifiedNumber", "testStartTime",
        "testEndTime", "testResult", "note", "testSettings", "testNumber",
        "deviceType", "testType", "version", "testInfo"
    )

    /**
     * The nonNull adapters reject a JSON null; the nullSafe adapters below let null through for
     * note and testSettings.
     */
    private val stringAdapter = moshi.adapter(String::class.java)
        .nonNull()

    private val intAdapter = moshi.adapter(Int::class.java)
        .nonNull()

    private val longAdapter = moshi.adapter(Long::class.java)
        .nonNull()

    private val nullableStringAdapter = moshi.adapter(String::class.java)
        .nullSafe()

    private val nullableHardwareDiagnoseSettingsAdapter =
        moshi.adapter(HardwareDiagnoseSettings::class.java)
            .nullSafe()

    /**
     * Builds the List<StandardDiagnoseReport> type so Moshi can resolve an element adapter for the
     * list read from and written to testInfo.
     */
    private val listOfStandardDiagnoseReportAdapter =
        moshi.adapter<List<StandardDiagnoseReport>>(
            Types.newParameterizedType(
                List::class.java,
                StandardDiagnoseReport::class.java
            )
        )
            .nonNull()

    /**
     * Reads one object. If a key appears twice, the later value wins, because each branch simply
     * reassigns its local. The required keys are orderNumber, testQualifiedNumber, testStartTime,
     * testEndTime, testResult and testInfo; if one is missing, a JsonDataException is thrown only
     * after the whole object has been read.
     */
    override fun fromJson(reader: JsonReader): HardwareSupportReport {
        var title: String? = null
        var orderNo: String? = null
        var qualifiedNumber: Int? = null
        var testStartTime: Long? = null
        var testEndTime: Long? = null
        var testResult: Int? = null
        var note: String? = null
        var testSettings: HardwareDiagnoseSettings? = null
        // Presence is tracked apart from the value because testSettings may legitimately be null:
        // {"testSettings": null} yields null, while an absent key keeps the constructor default.
        var testSettingsSet = false
        var testNumber: Int? = null
        var deviceType: Int? = null
        var testType: Int? = null
        var version: Int? = null
        var reports: List<StandardDiagnoseReport>? = null
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returned -1 because the key is not in options, so both the name
                    // and its value are skipped and hasNext moves on to the following key.
                    reader.skipName()
                    reader.skipValue()
                }
                // A key that is present but set to null fails here, with the reader path in the
                // message, whereas an absent key is only detected after the loop.
                0 -> title = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'title' was null at ${reader.path}"
                    )
                1 -> orderNo = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'orderNo' was null at ${reader.path}"
                    )
                2 -> qualifiedNumber = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'qualifiedNumber' was null at ${reader.path}"
                    )
                3 -> testStartTime = longAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testStartTime' was null at ${reader.path}"
                    )
                4 -> testEndTime = longAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testEndTime' was null at ${reader.path}"
                    )
                5 -> testResult = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testResult' was null at ${reader.path}"
                    )
                // note takes an explicit null, and stays null when the key is absent.
                6 -> note = nullableStringAdapter.fromJson(reader)
                7 -> {
                    testSettings = nullableHardwareDiagnoseSettingsAdapter
                        .fromJson(reader)
                    testSettingsSet = true
                }
                8 -> testNumber = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testNumber' was null at ${reader.path}"
                    )
                9 -> deviceType = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'deviceType' was null at ${reader.path}"
                    )
                10 -> testType = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'testType' was null at ${reader.path}"
                    )
                11 -> version = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'version' was null at ${reader.path}"
                    )
                // The JSON key testInfo fills reports.
                12 -> reports = listOfStandardDiagnoseReportAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'reports' was null at ${reader.path}"
                    )
            }
        }

        // Consumes the closing brace, so the object is fully read before any missing-property
        // error is raised.
        reader.endObject()

        // title, testSettings, testNumber, deviceType, testType and version are not passed here,
        // so this result holds their defaults, which the copy below uses as fallbacks. For
        // example, JSON without version keeps result.version, while "version": 3 sets 3.
        val result = HardwareSupportReport(
            orderNo = orderNo ?: throw JsonDataException(
                "Required property 'orderNo' missing at ${reader.path}"
            ),
            qualifiedNumber = qualifiedNumber ?: throw JsonDataException(
                "Required property 'qualifiedNumber' missing at ${reader.path}"
            ),
            testStartTime = testStartTime ?: throw JsonDataException(
                "Required property 'testStartTime' missing at ${reader.path}"
            ),
            testEndTime = testEndTime ?: throw JsonDataException(
                "Required property 'testEndTime' missing at ${reader.path}"
            ),
            testResult = testResult ?: throw JsonDataException(
                "Required property 'testResult' missing at ${reader.path}"
            ),
            note = note,
            reports = reports ?: throw JsonDataException(
                "Required property 'reports' missing at ${reader.path}"
            )
        )
        // Properties with defaults keep them unless present in the JSON
        return result.copy(
            title = title ?: result.title,
            testSettings = if (testSettingsSet) {
                testSettings
            } else {
                result.testSettings
            },
            testNumber = testNumber ?: result.testNumber,
            deviceType = deviceType ?: result.deviceType,
            testType = testType ?: result.testType,
            version = version ?: result.version,
        )
    }

    /**
     * A null report throws NullPointerException; callers that need to write null must wrap this
     * adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: HardwareSupportReport?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        // Each key name written here matches an entry in options, so the output reads back through
        // fromJson; fromJson itself does not depend on key order.
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("orderNumber")
        stringAdapter.toJson(writer, value.orderNo)
        writer.name("testQualifiedNumber")
        intAdapter.toJson(writer, value.qualifiedNumber)
        writer.name("testStartTime")
        longAdapter.toJson(writer, value.testStartTime)
        writer.name("testEndTime")
        longAdapter.toJson(writer, value.testEndTime)
        writer.name("testResult")
        intAdapter.toJson(writer, value.testResult)
        writer.name("note")
        nullableStringAdapter.toJson(writer, value.note)
        writer.name("testSettings")
        nullableHardwareDiagnoseSettingsAdapter.toJson(
            writer,
            value.testSettings
        )
        writer.name("testNumber")
        intAdapter.toJson(writer, value.testNumber)
        writer.name("deviceType")
        intAdapter.toJson(writer, value.deviceType)
        writer.name("testType")
        intAdapter.toJson(writer, value.testType)
        writer.name("version")
        intAdapter.toJson(writer, value.version)
        // reports is written under testInfo, the key fromJson reads it from.
        writer.name("testInfo")
        listOfStandardDiagnoseReportAdapter.toJson(writer, value.reports)
        writer.endObject()
    }

    /**
     * Label returned when the adapter is printed.
     */
    override fun toString(): String =
        "GeneratedJsonAdapter(HardwareSupportReport)"
}
