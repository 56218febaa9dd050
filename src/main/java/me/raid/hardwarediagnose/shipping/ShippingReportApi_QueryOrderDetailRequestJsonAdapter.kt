/*
 * Converts QueryOrderDetailRequest to and from a JSON object whose keys testerID, authKey, sn and
 * deliveryNumber map to userId, authKey, sabaoSn and trackingNumber. fromJson and toJson only
 * delegate to readRequest and writeRequest. Reading requires sn and deliveryNumber, and optional
 * keys that are absent keep the constructor defaults. Writing emits all four keys in a fixed
 * order.
 */
package me.raid.hardwarediagnose.shipping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import me.raid.hardwarediagnose.shipping.ShippingReportApi.QueryOrderDetailRequest

class ShippingReportApi_QueryOrderDetailRequestJsonAdapter(
        moshi: Moshi
) : JsonAdapter<QueryOrderDetailRequest>() {
    /**
     * Each name's index here is its branch number in readRequest's when, so reordering this list
     * means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "testerID", "authKey", "sn", "deliveryNumber"
    )
    /**
     * Accepts JSON null for the optional testerID and authKey.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
            String::class.java
    ).nullSafe()
    /**
     * Rejects JSON null with a JsonDataException; used for the required sn and deliveryNumber.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
            String::class.java
    ).nonNull()

    override fun fromJson(reader: JsonReader): QueryOrderDetailRequest? {
        return readRequest(reader)
    }

    fun readRequest(reader: JsonReader): QueryOrderDetailRequest {
        var userId: String? = null
        var authKey: String? = null
        var sabaoSn: String? = null
        var trackingNumber: String? = null
        // These flags separate an absent key from an explicit null: {"testerID":null} sets userId
        // to null, while leaving out testerID keeps the constructor default.
        var hasUserId = false
        var hasAuthKey = false
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for an unknown key; a repeated
            // key overwrites the earlier value.
            when (reader.selectName(this.options)) {
                0 -> {
                    userId = this.nullableStringAdapter.fromJson(reader)
                    hasUserId = true
                }

                1 -> {
                    authKey = this.nullableStringAdapter.fromJson(reader)
                    hasAuthKey = true
                }

                2 -> {
                    sabaoSn = this.stringAdapter.fromJson(reader)
                    if (sabaoSn == null) {
                        throw JsonDataException("Non-null value 'sabaoSn' was null at ${reader.path}")
                    }
                }

                3 -> {
                    trackingNumber = this.stringAdapter.fromJson(reader)
                    if (trackingNumber == null) {
                        throw JsonDataException("Non-null value 'trackingNumber' was null at ${reader.path}")
                    }
                }

                -1 -> {
                    // An unknown key is dropped together with its whole value, nested objects
                    // included, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The error messages name the Kotlin properties, not the JSON keys; if both are missing,
        // only sabaoSn is reported.
        if (sabaoSn == null) {
            throw JsonDataException("Required property 'sabaoSn' missing at ${reader.path}")
        } else if (trackingNumber == null) {
            throw JsonDataException("Required property 'trackingNumber' missing at ${reader.path}")
        } else {
            val request = QueryOrderDetailRequest(
                    sabaoSn = sabaoSn!!,
                    trackingNumber = trackingNumber!!
            )
            // Optional fields absent from the JSON keep their constructor defaults
            return request.copy(
                    userId = if (hasUserId) userId else request.userId,
                    authKey = if (hasAuthKey) authKey else request.authKey
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: QueryOrderDetailRequest?) {
        writeRequest(writer, value_)
    }

    fun writeRequest(writer: JsonWriter, value_: QueryOrderDetailRequest?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("testerID")
        // Nullable fields are still named here; whether a null is written or the key is dropped
        // follows the writer's serializeNulls setting.
        this.nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("authKey")
        this.nullableStringAdapter.toJson(writer, value_.authKey)
        writer.name("sn")
        this.stringAdapter.toJson(writer, value_.sabaoSn)
        writer.name("deliveryNumber")
        this.stringAdapter.toJson(writer, value_.trackingNumber)
        writer.endObject()
    }

    override fun toString(): String =
            "GeneratedJsonAdapter(ShippingReportApi.QueryOrderDetailRequest)"
}
