package me.raid.hardwarediagnose.diagnose.task;

import io.reactivex.Single;
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport;

/**
 * One diagnose item: its project id, and diagnose(), which runs it and gives its report.
 */
public interface DiagnoseTask {
    int getProject();

    /**
     * diagnose() may show UI. HardwareDiagnose calls it on the main thread, one task at a time.
     */
    Single<? extends StandardDiagnoseReport> diagnose();

    /**
     * Tries the item on its own (a row click): the same run, whose report the caller may drop.
     */
    default Single<? extends StandardDiagnoseReport> start() {
        return diagnose();
    }
}
