package me.raid.hardwarediagnose.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType

/**
 * Moshi reads and writes List but not ArrayList; this reads an ArrayList<E> as a List<E> and copies it.
 */
object ArrayListJsonAdapter {
    val FACTORY = JsonAdapter.Factory { type, _, moshi ->
        if (type !is ParameterizedType || Types.getRawType(type) != ArrayList::class.java) return@Factory null
        val listAdapter = moshi.adapter<List<Any?>>(Types.newParameterizedType(List::class.java, type.actualTypeArguments[0]))
        object : JsonAdapter<ArrayList<Any?>>() {
            // The List adapter's result is copied into an ArrayList; JSON null stays null.
            override fun fromJson(reader: com.squareup.moshi.JsonReader) = listAdapter.fromJson(reader)?.let { ArrayList(it) }
            override fun toJson(writer: com.squareup.moshi.JsonWriter, value: ArrayList<Any?>?) = listAdapter.toJson(writer, value)
        }
    }
}
