package me.raid.hardwarediagnose.util

/**
 * Turns an int into a dotted IPv4 address inside [network] (CIDR notation): the network part comes from the
 * setting, the host part from the int's low bits. The default, 0.0.0.0/0, takes all 32 bits of the int as
 * the address; a run that must keep its traffic on this machine sets the system property
 * "stress.ping.network" (or [network]) to 127.0.0.0/8.
 */
object AddressGenerator {
    var network: String = System.getProperty("stress.ping.network") ?: "0.0.0.0/0"

    fun fromInt(i: Int): String {
        val (base, prefix) = network.split("/").let { it[0] to it[1].toInt() }
        // Prefix 0 needs its own branch: an Int shift by 32 shifts by 0 and would give -1. E.g. /8
        // gives -1 shl 24 = 0xFF000000.
        val mask = if (prefix == 0) 0 else -1 shl (32 - prefix)
        val baseBits = base.split(".").fold(0) { bits, part -> (bits shl 8) or part.toInt() }
        val address = (baseBits and mask) or (i and mask.inv())
        return "${address ushr 24 and 255}.${address ushr 16 and 255}.${address ushr 8 and 255}.${address and 255}"
    }
}
