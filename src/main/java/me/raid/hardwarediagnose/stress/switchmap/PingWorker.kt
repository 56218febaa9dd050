package me.raid.hardwarediagnose.stress.switchmap

import b.a.d.a_2
import b.a.d.g_2
import b.a.d.h
import b.a.i_2
import java.net.InetAddress
import java.util.concurrent.Callable

/**
 * Worker that checks once whether an address answers within timeoutMs.
 */
class PingWorker(override val name: String, val address: InetAddress) : StressWorker {

    override fun observeStatus(): i_2<StressWorker.Status> = statusSubject
    /**
     * Starts INACTIVE, so a new subscriber sees a state before any check runs.
     */
    private val statusSubject: b.a.k.a_2<StressWorker.Status> = b.a.k.a_2.c(StressWorker.Status.INACTIVE)

    private val timeoutMs = 500

    override fun check() {
        disposables.a(i_2.b(address)
                .h()
                .a(h<InetAddress, i_2<Boolean>> { i_2.a<Boolean>(Callable { it.isReachable(timeoutMs) }) })
                .a(g_2<Boolean> { g.a.a_2.a("$address is reachable = $it") })
                .b(g_2<b.a.b.b_2> { if (statusSubject.a() != StressWorker.Status.ACTIVE) statusSubject.b_(StressWorker.Status.ACTIVE) })
                .b(a_2 { if (statusSubject.a() != StressWorker.Status.INACTIVE) statusSubject.b_(StressWorker.Status.INACTIVE) })
                .b(b.a.j.a_2.d())
                .a(
                        g_2<Boolean> { if (statusSubject.a() != StressWorker.Status.ACTIVE) statusSubject.b_(StressWorker.Status.ACTIVE) },
                        g_2<Throwable> {
                            e ->
                            e.printStackTrace()
                            // ERROR is always published, even when the status is already ERROR.
                            statusSubject.b_(StressWorker.Status.ERROR)
                        }))
    }

    /**
     * Stops every check subscribed so far.
     */
    override fun dispose() {
        disposables.c()
    }

    private val disposables: b.a.b.a_2 = b.a.b.a_2()

}
