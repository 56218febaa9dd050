/*
 * Converts QueryOrderDetailResponse to and from a JSON object with the keys result, msg_no and
 * info, where msg_no maps to the code property. fromJson and toJson delegate to readResponse and
 * writeResponse. All three keys are required when reading and are always written. Info is handled
 * by whichever adapter the Moshi instance supplies for QueryOrderDetailResponse.Info.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.shipping.ShippingReportApi.QueryOrderDetailResponse

class ShippingReportApi_QueryOrderDetailResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<QueryOrderDetailResponse>() {
    /**
     * Branch numbers in readResponse follow this order: 0 is result, 1 is msg_no, 2 is info.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "result", "msg_no", "info"
    )
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
            Boolean::class.java
    ).nonNull()
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
            Int::class.java
    ).nonNull()
    /**
     * Resolved once from the Moshi instance at construction; nonNull() rejects an info value of
     * JSON null.
     */
    private val infoAdapter: JsonAdapter<QueryOrderDetailResponse.Info> = moshi.adapter(
            QueryOrderDetailResponse.Info::class.java
    ).nonNull()

    override fun fromJson(reader: JsonReader): QueryOrderDetailResponse? {
        return readResponse(reader)
    }

    fun readResponse(reader: JsonReader): QueryOrderDetailResponse {
        var result: Boolean? = null
        var msgNo: Int? = null
        var info: QueryOrderDetailResponse.Info? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys reach -1 and are skipped along with their values; a key seen twice
            // keeps its last value.
            when (reader.selectName(this.options)) {
                0 -> {
                    result = this.booleanAdapter.fromJson(reader)
                    if (result == null) {
                        throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                    }
                }

                1 -> {
                    msgNo = this.intAdapter.fromJson(reader)
                    if (msgNo == null) {
                        // The message uses the property name code rather than the JSON key msg_no.
                        throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                    }
                }

                2 -> {
                    info = this.infoAdapter.fromJson(reader)
                    if (info == null) {
                        throw JsonDataException("Non-null value 'info' was null at ${reader.path}")
                    }
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checked in the order result, msg_no, info, so only the first missing key is reported;
        // for example {"result":true,"msg_no":0} fails with 'info' missing.
        if (result == null) {
            throw JsonDataException("Required property 'result' missing at ${reader.path}")
        } else if (msgNo == null) {
            throw JsonDataException("Required property 'code' missing at ${reader.path}")
        } else if (info == null) {
            throw JsonDataException("Required property 'info' missing at ${reader.path}")
        } else {
            // The !! operators only repeat the null checks above, which all passed to reach this
            // branch.
            return QueryOrderDetailResponse(
                    result = result!!,
                    code = msgNo!!,
                    info = info!!
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: QueryOrderDetailResponse?) {
        writeResponse(writer, value_)
    }

    fun writeResponse(writer: JsonWriter, value_: QueryOrderDetailResponse?) {
        // A null top-level value is refused; a caller that needs to write null should use
        // nullSafe() on this adapter.
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("result")
        this.booleanAdapter.toJson(writer, value_.result)
        writer.name("msg_no")
        this.intAdapter.toJson(writer, value_.code)
        writer.name("info")
        this.infoAdapter.toJson(writer, value_.info)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ShippingReportApi.QueryOrderDetailResponse)"
    }
}
