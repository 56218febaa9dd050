/*
 * register fills the label table, and create hands out a RuntimeJsonAdapter only for the exact
 * base type, so requests for the subtypes themselves fall through to their ordinary adapters.
 * Reading goes through a plain JSON value first, and writing turns the subtype into one, so the
 * label field can be removed or added around the subtype's own adapter. The table is read on each
 * call, so later registrations still apply to adapters already created.
 */
package me.raid.hardwarediagnose.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Serializes a base type through its registered subtypes: each object is written with a
 * [labelKey] field that holds its subtype's label, and read back as the subtype that label names.
 */
class RuntimeJsonAdapterFactory(private val baseType: Class<*>, private val labelKey: String) : JsonAdapter.Factory {

    /**
     * Insertion-ordered: when a class is registered under two labels, toJson writes the first; a
     * repeated label keeps its position but takes the new subtype.
     */
    private val labelToType = linkedMapOf<String, Class<*>>()

    fun register(subtype: Class<*>, label: String) {
        require(baseType.isAssignableFrom(subtype)) { "$subtype is not a $baseType" }
        labelToType[label] = subtype
    }

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty() || Types.getRawType(type) != baseType) return null
        // nullSafe reads a JSON null as null and writes a null value as null, so the adapter body
        // never sees either.
        return RuntimeJsonAdapter(moshi).nullSafe()
    }

    private inner class RuntimeJsonAdapter(private val moshi: Moshi) : JsonAdapter<Any>() {
        // Looked up on use: the base type itself may be registered, and its adapter is this one.
        private fun adapterOf(subtype: Class<*>): JsonAdapter<Any> {
            @Suppress("UNCHECKED_CAST")
            return moshi.adapter(subtype) as JsonAdapter<Any>
        }

        override fun fromJson(reader: JsonReader): Any? {
            // The whole object is read first, so the label may sit anywhere among its fields; e.g.
            // {"pass":true,"class":"a.B"} finds a.B and passes {"pass":true} to B's adapter.
            val value = reader.readJsonValue() as? Map<*, *>
                ?: throw JsonDataException("expected an object at ${reader.path}")
            val label = value[labelKey] as? String
                ?: throw JsonDataException("missing label for $labelKey at ${reader.path}")
            val subtype = labelToType[label]
                ?: throw JsonDataException("unknown label $label for $baseType at ${reader.path}")
            return adapterOf(subtype).fromJsonValue(value - labelKey)
        }

        override fun toJson(writer: JsonWriter, value: Any?) {
            // The match is on the exact class, so a subclass of a registered subtype is rejected.
            val entry = labelToType.entries.firstOrNull { it.value == value!!.javaClass }
                ?: throw IllegalArgumentException("${value!!.javaClass} is not registered for $baseType")
            val fields = adapterOf(entry.value).toJsonValue(value) as Map<*, *>
            writer.beginObject()
            writer.name(labelKey).value(entry.key)
            for ((name, field) in fields) {
                writer.name(name as String)
                // toJsonValue has already turned the fields into maps, lists, strings, numbers or
                // booleans, which the Object adapter writes as they are.
                moshi.adapter(Any::class.java).toJson(writer, field)
            }
            writer.endObject()
        }
    }
}
