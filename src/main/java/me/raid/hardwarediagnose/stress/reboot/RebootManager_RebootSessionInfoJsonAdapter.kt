/*
 * Converts RebootManager.RebootSessionInfo to and from a JSON object with Moshi, using the keys
 * config, rebootedTimes, status and startTime. Reading accepts the keys in any order and hands
 * each value to a per-type adapter taken from the Moshi instance. The object is built only after
 * the whole JSON object is read, so a missing or null field fails with JsonDataException. Writing
 * always emits the four keys in a fixed order.
 */
package me.raid.hardwarediagnose.stress.reboot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RebootManager_RebootSessionInfoJsonAdapter(moshi: Moshi) : JsonAdapter<RebootManager.RebootSessionInfo>() {
    
    /**
     * The order here fixes the indices that selectName returns in fromJson: 0 config, 1
     * rebootedTimes, 2 status, 3 startTime. Reordering this list without changing the when
     * branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("config", "rebootedTimes", "status", "startTime")
    
    /**
     * Each adapter is wrapped with nonNull, so a JSON null is rejected rather than passed through.
     */
    private val rebootConfigAdapter: JsonAdapter<RebootManager.RebootConfig> = moshi.adapter(RebootManager.RebootConfig::class.java).nonNull()
    
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()
    
    private val statusAdapter: JsonAdapter<RebootManager.RebootSessionInfo.Status> = moshi.adapter(RebootManager.RebootSessionInfo.Status::class.java).nonNull()
    
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java).nonNull()
    
    override fun toString(): String = "GeneratedJsonAdapter(RebootManager.RebootSessionInfo)"
    
    /**
     * If a key appears twice, the later value wins, because each branch just reassigns its local.
     */
    override fun fromJson(reader: JsonReader): RebootManager.RebootSessionInfo? {
        var _config: RebootManager.RebootConfig? = null
        var _rebootedTimes: Int? = null
        var _status: RebootManager.RebootSessionInfo.Status? = null
        var _startTime: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An index of -1 means an unknown key; skipping both name and value lets extra
                    // fields in the JSON be read without error.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    _config = rebootConfigAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'config' was null at ${reader.path}")
                }
                1 -> {
                    _rebootedTimes = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'rebootedTimes' was null at ${reader.path}")
                }
                2 -> {
                    _status = statusAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                }
                3 -> {
                    _startTime = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'startTime' was null at ${reader.path}")
                }
            }
        }
        reader.endObject()
        // Any key never seen leaves its local null and raises JsonDataException naming that
        // property. For example, JSON holding only config and status fails on rebootedTimes.
        return RebootManager.RebootSessionInfo(
                config = _config ?: throw JsonDataException("Required property 'config' missing at ${reader.path}"),
                rebootedTimes = _rebootedTimes ?: throw JsonDataException("Required property 'rebootedTimes' missing at ${reader.path}"),
                status = _status ?: throw JsonDataException("Required property 'status' missing at ${reader.path}"),
                startTime = _startTime ?: throw JsonDataException("Required property 'startTime' missing at ${reader.path}")
        )
    }
    
    override fun toJson(writer: JsonWriter, value: RebootManager.RebootSessionInfo?) {
        // A null value cannot be written by this adapter itself.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("config")
        rebootConfigAdapter.toJson(writer, value.config)
        writer.name("rebootedTimes")
        intAdapter.toJson(writer, value.rebootedTimes)
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("startTime")
        longAdapter.toJson(writer, value.startTime)
        writer.endObject()
    }
}
