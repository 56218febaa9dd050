/*
 * Keeps a list of stress workers so they can be stopped together. disposeAll stops them but keeps
 * them listed, while clear stops them and then forgets them.
 */
package me.raid.hardwarediagnose.stress.performance

interface WorkerGroup {
    fun add(workers: Iterable<StressWorker>)
    fun disposeAll()
    fun clear()

    companion object {
        fun impl(): WorkerGroup = WorkerGroupImpl()
    }

    class WorkerGroupImpl : WorkerGroup {

        private val workers = mutableListOf<StressWorker>()

        override fun add(workers: Iterable<StressWorker>) {
            this.workers.addAll(workers)
        }

        override fun clear() {
            disposeAll()
            workers.clear()
        }

        override fun disposeAll() {
            workers.forEach {
                it.dispose()
            }
        }
    }
}
