/*
 * Converts QueryOrderDetailResponse.Info to and from a JSON object with optional data and error
 * keys. Data holds a Report, which goes through Moshi's adapter for that type. Unlike the other
 * response adapters, readInfo has no required keys and raises no error of its own for a missing or
 * null field.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.shipping.ShippingReportApi.QueryOrderDetailResponse

class ShippingReportApi_QueryOrderDetailResponse_InfoJsonAdapter(
        moshi: Moshi
) : JsonAdapter<QueryOrderDetailResponse.Info>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "data", "error"
    )
    /**
     * nullSafe() lets data be JSON null, which becomes a null report instead of reaching the
     * Report adapter.
     */
    private val nullableReportAdapter: JsonAdapter<QueryOrderDetailResponse.Report?> =
            moshi.
                    adapter<QueryOrderDetailResponse.Report>(QueryOrderDetailResponse.Report::class.java).
                    nullSafe()
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.
            adapter<String>(String::class.java).
            nullSafe()

    override fun fromJson(reader: JsonReader): QueryOrderDetailResponse.Info? {
        return readInfo(reader)
    }

    /**
     * An absent key and a null key both leave the value null, so an empty object {} yields
     * Info(report = null, error = null).
     */
    fun readInfo(reader: JsonReader): QueryOrderDetailResponse.Info {
        var data: QueryOrderDetailResponse.Report? = null
        var error: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> data = this.nullableReportAdapter.fromJson(reader)

                1 -> error = this.nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Skips unknown names and their values, so extra fields are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return QueryOrderDetailResponse.Info(
                report = data,
                error = error
        )
    }

    override fun toJson(writer: JsonWriter, value_: QueryOrderDetailResponse.Info?) {
        writeInfo(writer, value_)
    }

    /**
     * Both keys are always named; null values are written or dropped according to the writer's
     * serializeNulls setting.
     */
    fun writeInfo(writer: JsonWriter, value_: QueryOrderDetailResponse.Info?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        this.nullableReportAdapter.toJson(writer, value_.report)
        writer.name("error")
        this.nullableStringAdapter.
                toJson(writer, value_.error)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(ShippingReportApi.QueryOrderDetailResponse.Info)"
}
