/*
 * Converts a RebootConfig to and from a JSON object with the numeric fields "times" and "delay".
 * Reading tolerates unknown and missing names but rejects explicit nulls. Writing always emits
 * both fields.
 */
package me.raid.hardwarediagnose.stress.reboot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RebootManager_RebootConfigJsonAdapter(
    moshi: Moshi) : JsonAdapter<RebootManager.RebootConfig>() {
  /**
   * selectName returns the position in this list, 0 for times and 1 for delay, or -1 for any other
   * name.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("times", "delay")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java).nonNull()
  override fun fromJson(reader: JsonReader): RebootManager.RebootConfig {
    var times: Int? = null
    var delay: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> times = intAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'times' was null at ${reader.path}")
        1 -> delay = longAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'delay' was null at ${reader.path}")
        -1 -> {
          // An unknown member's name and value are skipped together, so the reader stays aligned
          // on the next name.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing fields fall back to the data-class defaults. For example, {"times":3} gives times 3
    // and delay 15.
    val result = RebootManager.RebootConfig()
    return result.copy(
        times ?: result.times,
        delay ?: result.delay
    )
  }

  override fun toJson(writer: JsonWriter, value: RebootManager.RebootConfig?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("times")
    intAdapter.toJson(writer, value.times)
    writer.name("delay")
    longAdapter.toJson(writer, value.delay)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(RebootManager.RebootConfig)"
}
