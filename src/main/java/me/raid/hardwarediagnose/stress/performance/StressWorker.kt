/*
 * Common contract for stress workers: started by check, stopped by dispose, reporting Status.
 */
package me.raid.hardwarediagnose.stress.performance

import io.reactivex.Observable

interface StressWorker {

    val name: String

    fun observeStatus(): Observable<Status>

    fun check()

    fun dispose()

    enum class Status {
        ACTIVE,
        INACTIVE,
        ERROR
    }

}
