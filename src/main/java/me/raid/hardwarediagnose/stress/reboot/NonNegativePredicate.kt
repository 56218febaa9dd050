/*
 * Filter predicate that keeps zero and positive Long values, so countdowns stop below zero.
 */
package me.raid.hardwarediagnose.stress.reboot

import io.reactivex.functions.Predicate

object NonNegativePredicate : Predicate<Long> {
    override fun test(it: Long): Boolean = it >= 0
}
