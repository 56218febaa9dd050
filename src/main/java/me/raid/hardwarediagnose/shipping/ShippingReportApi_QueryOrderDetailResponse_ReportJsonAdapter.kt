/*
 * Converts QueryOrderDetailResponse.Report to and from a JSON object with eight keys, several of
 * them renamed: model to sabaoModel, sn to sabaoSn, deliveryNumber to trackingNumber, apk to
 * apkInfo, productionCheckResult to productionQaResult and hardwareCheckResult to
 * hardwareTestResult. fromJson and toJson only delegate to readReport and writeReport. Reading
 * requires every key except note and rejects JSON null for those seven. Writing always emits all
 * eight keys in the order of options.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.shipping.ShippingReportApi.QueryOrderDetailResponse

class ShippingReportApi_QueryOrderDetailResponse_ReportJsonAdapter(
        moshi: Moshi
) : JsonAdapter<QueryOrderDetailResponse.Report>() {
    /**
     * Each name's position here is its branch number in readReport, from 0 for model to 7 for
     * hardwareCheckResult, so the list and the branches must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "model", "sn", "deliveryNumber", "apk", "note", "status", "productionCheckResult",
            "hardwareCheckResult"
    )
    /**
     * Used for the four required string keys; nonNull() makes a JSON null fail with a
     * JsonDataException.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
            String::class.java
    ).nonNull()
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
            String::class.java
    ).nullSafe()
    /**
     * Used for status and both check results; a number with a fraction or one beyond Int range
     * fails parsing.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
            Int::class.java
    ).nonNull()
    override fun fromJson(reader: JsonReader): QueryOrderDetailResponse.Report? {
        return readReport(reader)
    }

    /**
     * Each local stays null until its key is read, so after the object ends a null local means
     * that key never appeared.
     */
    fun readReport(reader: JsonReader): QueryOrderDetailResponse.Report {
        var sabaoModel: String? = null
        var sabaoSn: String? = null
        var trackingNumber: String? = null
        var apkInfo: String? = null
        var note: String? = null
        var status: Int? = null
        var productionCheckResult: Int? = null
        var hardwareCheckResult: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    sabaoModel = stringAdapter.fromJson(reader)
                    if (sabaoModel == null) {
                        throw JsonDataException("Non-null value 'sabaoModel' was null at ${reader.path}")
                    }
                }

                1 -> {
                    sabaoSn = stringAdapter.fromJson(reader)
                    if (sabaoSn == null) {
                        throw JsonDataException("Non-null value 'sabaoSn' was null at ${reader.path}")
                    }
                }

                2 -> {
                    trackingNumber = stringAdapter.fromJson(reader)
                    if (trackingNumber == null) {
                        throw JsonDataException("Non-null value 'trackingNumber' was null at ${reader.path}")
                    }
                }

                3 -> {
                    apkInfo = stringAdapter.fromJson(reader)
                    if (apkInfo == null) {
                        throw JsonDataException("Non-null value 'apkInfo' was null at ${reader.path}")
                    }
                }

                // note is the only optional key; whether it is missing or null, it stays null
                // without an error.
                4 -> note = nullableStringAdapter.fromJson(reader)

                5 -> {
                    status = intAdapter.fromJson(reader)
                    if (status == null) {
                        throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                    }
                }

                6 -> {
                    productionCheckResult = intAdapter.fromJson(reader)
                    if (productionCheckResult == null) {
                        // These messages name the properties productionQaResult and
                        // hardwareTestResult, not the JSON keys productionCheckResult and
                        // hardwareCheckResult, which matters when searching logs for a failure.
                        throw JsonDataException(
                                "Non-null value 'productionQaResult' was null at ${reader.path}"
                        )
                    }
                }

                7 -> {
                    hardwareCheckResult = intAdapter.fromJson(reader)
                    if (hardwareCheckResult == null) {
                        throw JsonDataException(
                                "Non-null value 'hardwareTestResult' was null at ${reader.path}"
                        )
                    }
                }

                -1 -> {
                    // An unknown key is skipped together with its whole value, nested structures
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in declaration order, so only the first missing key is reported: an
        // object with only model and status fails with 'sabaoSn' missing.
        if (sabaoModel == null) {
            throw JsonDataException("Required property 'sabaoModel' missing at ${reader.path}")
        } else if (sabaoSn == null) {
            throw JsonDataException("Required property 'sabaoSn' missing at ${reader.path}")
        } else if (trackingNumber == null) {
            throw JsonDataException("Required property 'trackingNumber' missing at ${reader.path}")
        } else if (apkInfo == null) {
            throw JsonDataException("Required property 'apkInfo' missing at ${reader.path}")
        } else if (status == null) {
            throw JsonDataException("Required property 'status' missing at ${reader.path}")
        } else if (productionCheckResult == null) {
            throw JsonDataException(
                    "Required property 'productionQaResult' missing at ${reader.path}")
        } else if (hardwareCheckResult == null) {
            throw JsonDataException("Required property 'hardwareTestResult' missing at ${reader.path}")
        } else {
            // note passes through as read; every other argument is non-null once this branch is
            // reached.
            return QueryOrderDetailResponse.Report(
                    sabaoModel = sabaoModel!!,
                    sabaoSn = sabaoSn!!,
                    trackingNumber = trackingNumber!!,
                    apkInfo = apkInfo!!,
                    note = note,
                    status = status!!,
                    productionQaResult = productionCheckResult!!,
                    hardwareTestResult = hardwareCheckResult!!
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: QueryOrderDetailResponse.Report?) {
        writeReport(writer, value_)
    }

    fun writeReport(writer: JsonWriter, value_: QueryOrderDetailResponse.Report?) {
        if (value_ == null) {
            // A null top-level value is refused; wrap this adapter with nullSafe() to write one.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("model")
        stringAdapter.toJson(writer, value_.sabaoModel)
        writer.name("sn")
        stringAdapter.toJson(writer, value_.sabaoSn)
        writer.name("deliveryNumber")
        stringAdapter.toJson(writer, value_.trackingNumber)
        writer.name("apk")
        stringAdapter.toJson(writer, value_.apkInfo)
        // note is always named; a null note is written as null or dropped depending on the
        // writer's serializeNulls setting.
        writer.name("note")
        nullableStringAdapter.toJson(writer, value_.note)
        writer.name("status")
        intAdapter.toJson(writer, value_.status)
        writer.name("productionCheckResult")
        intAdapter.toJson(writer, value_.productionQaResult)
        writer.name("hardwareCheckResult")
        intAdapter.toJson(writer, value_.hardwareTestResult)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(ShippingReportApi.QueryOrderDetailResponse.Report)"
}
