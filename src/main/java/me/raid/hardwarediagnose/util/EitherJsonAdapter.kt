/*
 * Serializes Either<L, R> as a JSON object with a single key, {"left": ...} or {"right": ...}. The
 * inner value goes to a Moshi adapter for the matching type argument. When FACTORY is registered
 * with Moshi, it builds an adapter for each requested type whose raw type is Either. It reads the
 * two element types from the ParameterizedType.
 */
package me.raid.hardwarediagnose.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class EitherJsonAdapter<L, R>(
        private val leftAdapter: JsonAdapter<L>,
        private val rightAdapter: JsonAdapter<R>
) : JsonAdapter<Either<L, R>>() {

    companion object {
        // Supplies an EitherJsonAdapter for any parameterized Either type
        val FACTORY = JsonAdapter.Factory { type, _, moshi ->
            when (Types.getRawType(type)) {
                // The type parameters here are only placeholders. The real element adapters come
                // from the type's own arguments in buildAdapter.
                Either::class.java -> type.buildAdapter<Any, Any>(moshi)
                else -> null
            }
        }

        private fun <L, R> Type.buildAdapter(moshi: Moshi): JsonAdapter<Either<L, R>> {
            @Suppress("UNCHECKED_CAST")
            val types = (this as ParameterizedType).actualTypeArguments
            val leftAdapter = moshi.adapter<L>(types[0])
            val rightAdapter = moshi.adapter<R>(types[1])
            return EitherJsonAdapter(leftAdapter, rightAdapter)
        }

    }

    override fun fromJson(reader: JsonReader): Either<L, R> {
        reader.beginObject()
        // Only the first key is read. For example, {"right": 5} with R = Int gives
        // Either.right(5), while an object with a further key fails at endObject. A null inner
        // value fails at the !! below.
        val name = reader.nextName()
        when (name) {
            "left" -> {
                val left = leftAdapter.fromJson(reader)!!
                return Either.left<L, R>(left).also { reader.endObject() }
            }
            "right" -> {
                val right = rightAdapter.fromJson(reader)!!
                return Either.right<L, R>(right).also { reader.endObject() }
            }
            else -> throw IllegalStateException("expected either left or right but was $name")
        }
    }

    override fun toJson(writer: JsonWriter, value: Either<L, R>?) {
        // A null Either is written as JSON null.
        value ?: run {
            writer.nullValue()
            return
        }
        writer.beginObject()
        if (value.isLeft()) {
            writer.name("left")
            // The cast relies on isLeft() holding only for Either.Left instances, and likewise
            // isRight() below for Either.Right.
            leftAdapter.toJson(writer, (value as Either.Left<L, R>).value)
        } else if (value.isRight()) {
            writer.name("right")
            rightAdapter.toJson(writer, (value as Either.Right<L, R>).value)
        }
        writer.endObject()
    }


}
