package me.raid.hardwarediagnose.stress.reboot

import b.a.d.k

/**
 * Drops negative values, so the countdown stops emitting once the tick count exceeds the
 * configured delay.
 */
object NonNegativePredicate : k<Long> {
    override fun a(it: Long): Boolean = it >= 0
}
