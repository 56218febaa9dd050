package me.raid.hardwarediagnose.diagnose

/**
 * A report that the server's upload takes in its "tests" list.
 */
interface DiagnoseReport
