package me.raid.hardwarediagnose.diagnose.diagnosereportimpl

/**
 * The report of one diagnose item: its title, its project id and its result code.
 */
interface StandardDiagnoseReport {
    val title: String
    val project: Int
    /**
     * 1 means passed. HardwareDiagnose counts no other code as a pass.
     */
    val result: Int
}
