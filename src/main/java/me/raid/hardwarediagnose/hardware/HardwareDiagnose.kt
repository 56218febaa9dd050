package me.raid.hardwarediagnose.hardware

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import me.raid.hardwarediagnose.diagnose.DiagnoseReport
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask

/**
 * One run of the device test: its tasks run one after another, each reporting its progress, and
 * their reports make up the run's Report.
 */
class HardwareDiagnose(val id: Int) {

    /**
     * A PublishSubject delivers only later events, so observeProgress must be subscribed before
     * execute runs.
     */
    private val progress = PublishSubject.create<Progress>()

    /**
     * execute() copies this list when it is called, so tasks added afterwards join only the next
     * run.
     */
    val diagnoses = mutableListOf<DiagnoseTask>()

    fun observeProgress(): Observable<Progress> = progress

    fun addDiagnoses(tasks: List<DiagnoseTask>) {
        diagnoses += tasks
    }

    /**
     * Each task is started on the main thread, since most of them show a dialog when diagnose() is
     * called, and only once the task before it has finished.
     */
    fun execute(): Single<Report> = Observable.fromIterable(diagnoses.toList())
        .concatMapSingle { task ->
            Single.defer {
                // Sent inside defer, so Running is emitted when the task starts, not when
                // execute() is called.
                progress.onNext(Progress(task.project, Progress.ProgressState.Running()))
                // A task error emits ErrorState, then ends the whole run. Later tasks never start
                // and no Report is emitted.
                task.diagnose()
            }
                .subscribeOn(AndroidSchedulers.mainThread())
                .map<StandardDiagnoseReport> { it }
                .doOnSuccess {
                    // Only result 1 shows as passed. The Report's pass follows the same rule and
                    // is false when the run has no tasks.
                    progress.onNext(Progress(task.project, if (it.result == 1) {
                        Progress.ProgressState.PassedState(it)
                    } else {
                        Progress.ProgressState.FailedState(it)
                    }))
                }
                .doOnError { progress.onNext(Progress(task.project, Progress.ProgressState.ErrorState(it))) }
        }
        .toList()
        .map { reports -> Report(id, reports.isNotEmpty() && reports.all { it.result == 1 }, reports) }

    /**
     * Per task, Running is followed by exactly one of Passed, Failed or Error.
     */
    data class Progress(val project: Int, val state: ProgressState) {
        sealed class ProgressState {
            /** The item is not part of this run. */
            class ItemResultPending : ProgressState()

            class Running : ProgressState()

            /** The item finished and passed. */
            class PassedState(val report: StandardDiagnoseReport) : ProgressState()

            /** The item finished and failed. */
            class FailedState(val report: StandardDiagnoseReport) : ProgressState()

            /** The item could not run to its end. */
            class ErrorState(val error: Throwable) : ProgressState()
        }
    }

    /**
     * What is uploaded: the run's id, whether it had items and every one passed, and each item's report.
     */
    data class Report(
        val id: Int,
        val pass: Boolean,
        val testInfo: List<StandardDiagnoseReport>
    ) : DiagnoseReport
}
