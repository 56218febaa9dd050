package me.raid.hardwarediagnose.diagnose

/**
 * The outcome of one check.
 */
interface DiagnoseReport2 {
    fun isPassed(): Boolean
}
