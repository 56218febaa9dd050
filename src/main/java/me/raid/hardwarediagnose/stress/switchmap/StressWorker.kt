package me.raid.hardwarediagnose.stress.switchmap

import b.a.i_2

/**
 * A unit of background load with an observable status that the performance screen shows and
 * cancels.
 */
interface StressWorker {

    val name: String

    fun observeStatus(): i_2<Status>

    fun check()

    fun dispose()

    enum class Status {
        ACTIVE,
        INACTIVE,
        ERROR
    }

}
