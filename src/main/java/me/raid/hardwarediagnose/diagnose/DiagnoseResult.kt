package me.raid.hardwarediagnose.diagnose

/**
 * The outcome of one check.
 */
interface DiagnoseResult {
    fun isPassed(): Boolean
}
