package me.raid.hardwarediagnose.production

import channelserver.ChannelServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.util.loginManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The channel server stand-in for one test: the app points at it, io work runs on the calling thread, tester
 * QA-001 is signed in and the device is vendor model P1 with SN P1A0001 (an SN of the seed's order SF1000000001).
 */
class QaServer : ExternalResource() {
    lateinit var server: ChannelServer
    /**
     * Read when the rule is constructed, before before() runs, so after() can put back the
     * environment other tests expect.
     */
    private val previous = ApiEnvironment.current

    override fun before() {
        // Port 0 lets the system pick a free port, so every URL is built from baseUrl() and not
        // from a fixed port.
        server = ChannelServer.start(0)
        ApiEnvironment.current = ApiEnvironment.Server(server.baseUrl())
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RuntimeEnvironment.getApplication().loginManager().signIn("QA-001")
        // The activity reads the device model and SN from these system properties.
        ShadowSystemProperties.override("persist.sys.model", "P1")
        ShadowSystemProperties.override("persist.sys.sn", "P1A0001")
    }

    override fun after() {
        server.stop()
        ApiEnvironment.current = previous
        // Clearing the handler with null returns io work to the normal io scheduler for later
        // tests.
        RxJavaPlugins.setIoSchedulerHandler(null)
    }

    /** The order detail of the SN in order SF1000000001, as the server answers it. */
    fun orderDetail(sn: String): String = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + "api/device/query-order-detail")
            .post(RequestBody.create(MediaType.parse("application/json"), """{"sn":"$sn","deliveryNumber":"SF1000000001"}"""))
            .build()
    ).execute().body()!!.string()
}
