/*
 * Represents a data amount in one of five units, where the bytes field holds the count in the
 * instance's own unit, not always in bytes. Subclasses convert down by multiplying by 1024 and up
 * by dividing by 1024 with integer truncation, chaining through neighbouring units. Addition and
 * parsing both rely on these conversions, so a result can lose fractions of the larger unit.
 */
package me.raid.hardwarediagnose.util

sealed class DataSize(val bytes: Long) {

    abstract fun getUnit(): String
    abstract fun toBytes(): Bytes
    abstract fun toKiloBytes(): KiloBytes
    abstract fun toMegaBytes(): MegaBytes

    /**
     * Sums both sides in bytes, then converts back to the left operand's unit; e.g. KiloBytes(1) +
     * Bytes(1500) is 2524 B, which becomes KiloBytes(2).
     */
    operator fun plus(other: DataSize): DataSize = Bytes(toBytes().bytes + other.toBytes().bytes).let {
        when (this) {
            is Bytes -> it
            is KiloBytes -> it.toKiloBytes()
            is MegaBytes -> it.toMegaBytes()
            is GigaBytes -> it.toGigaBytes()
            is TeraBytes -> it.toTeraBytes()
        }
    }

    /**
     * Prints the count in its own unit, e.g. KiloBytes(5) gives "5 KB".
     */
    override fun toString() = "$bytes ${this.getUnit()}"

    companion object {

        fun parse(content: String): DataSize {
            // Matches only a whole string of digits, at most one whitespace character and a
            // case-insensitive unit, e.g. "10 kb" gives KiloBytes(10); a digit run beyond Long
            // range makes toLong() throw NumberFormatException.
            Regex("(?i)^(\\d+)\\s?(b|kb|mb|gb|tb)$").find(content)?.let {
                val size = it.groups[1]!!.value.toLong()
                val unit = it.groups[2]!!.value
                return when {
                    Bytes.Companion.getUnit().equals(unit, true) -> Bytes(size)
                    KiloBytes.Companion.getUnit().equals(unit, true) -> KiloBytes(size)
                    MegaBytes.Companion.getUnit().equals(unit, true) -> MegaBytes(size)
                    GigaBytes.Companion.getUnit().equals(unit, true) -> GigaBytes(size)
                    TeraBytes.Companion.getUnit().equals(unit, true) -> TeraBytes(size)
                    else -> throw IllegalArgumentException(content)
                }
            } ?: throw IllegalArgumentException("wrong format: $content")
        }
    }

    class Bytes(bytes: Long) : DataSize(bytes) {
        override fun getUnit(): String = Companion.getUnit()

        override fun toBytes() = this

        /**
         * Integer division drops the remainder, e.g. 1536 B becomes 1 KB.
         */
        override fun toKiloBytes() = KiloBytes(bytes / 1024)

        override fun toMegaBytes() = toKiloBytes().toMegaBytes()

        fun toGigaBytes() = toMegaBytes().toGigaBytes()

        /**
         * Each step divides by 1024 and truncates, so any size under 1024^4 bytes yields zero.
         */
        fun toTeraBytes() = toGigaBytes().toTeraBytes()

        companion object {
            fun getUnit() = "B"
        }
    }

    class KiloBytes(bytes: Long) : DataSize(bytes) {
        override fun getUnit(): String {
            return Companion.getUnit()
        }

        override fun toBytes() = Bytes(bytes * 1024)

        override fun toKiloBytes() = this

        override fun toMegaBytes() = MegaBytes(bytes / 1024)

        companion object {
            fun getUnit() = "KB"
        }
    }

    class MegaBytes(bytes: Long) : DataSize(bytes) {
        override fun getUnit(): String = Companion.getUnit()

        /**
         * Larger units reach bytes through KiloBytes, so MegaBytes(2) becomes 2048 KB and then
         * 2097152 B.
         */
        override fun toBytes() = toKiloBytes().toBytes()

        override fun toKiloBytes() = KiloBytes(bytes * 1024)

        override fun toMegaBytes() = this

        fun toGigaBytes() = GigaBytes(bytes / 1024)

        companion object {
            fun getUnit() = "MB"
        }
    }

    class GigaBytes(bytes: Long) : DataSize(bytes) {
        override fun getUnit(): String = Companion.getUnit()

        override fun toBytes() = toKiloBytes().toBytes()

        override fun toKiloBytes() = toMegaBytes().toKiloBytes()

        override fun toMegaBytes() = MegaBytes(bytes * 1024)

        fun toTeraBytes() = TeraBytes(bytes / 1024)

        companion object {
            fun getUnit() = "GB"
        }
    }

    class TeraBytes(bytes: Long) : DataSize(bytes) {
        override fun getUnit(): String = Companion.getUnit()

        override fun toBytes() = toKiloBytes().toBytes()

        override fun toKiloBytes() = toMegaBytes().toKiloBytes()

        override fun toMegaBytes() = toGigaBytes().toMegaBytes()

        fun toGigaBytes() = GigaBytes(bytes * 1024)

        companion object {
            fun getUnit() = "TB"
        }
    }
}
