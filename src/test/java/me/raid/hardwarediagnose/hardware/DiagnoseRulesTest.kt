/*
 * Checks the device-info rules, the model-versus-build rule and the time diagnosis one at a time,
 * each without the activity. The device-info checks each get a copy of one real DeviceInfo with a
 * single field replaced, and blockingGet makes every check finish before its result is asserted.
 * The model rule talks to a local ChannelServer through a Retrofit ServerApi, and the time test
 * points TimeDiagnose at a closed local port through a system property.
 */
package me.raid.hardwarediagnose.hardware

import channelserver.ChannelServer
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SabaoModelCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SabaoSerialCheck
import me.raid.hardwarediagnose.hardware.deviceinfo.check.SerialNumberCheck
import me.raid.hardwarediagnose.hardware.time.TimeDiagnose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.net.DatagramSocket

@RunWith(RobolectricTestRunner::class)
class DiagnoseRulesTest {
    /**
     * A getter rather than a stored value, so every use reads the Application of the current
     * Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Read once per test instance and never changed; every check below works on a copy from
     * `copy`, so the cases cannot affect one another.
     */
    private val info by lazy { DeviceInfoProvider.getDeviceInfo(app) }

    @Test
    fun cpuIdCheck() {
        // Builds a SerialNumberCheck on a copy with only `serial` changed and blocks until its
        // single result arrives.
        val check = { serial: String -> SerialNumberCheck(info.copy(serial = serial)).check().blockingGet() }
        assertEquals(SerialNumberCheck.SerialNumberResult.PASS, check("0a1b2c3d"))
        assertEquals(SerialNumberCheck.SerialNumberResult.BLANK, check(" "))
        assertEquals(SerialNumberCheck.SerialNumberResult.ALL_ZERO, check("0000"))
        // ALL_ZERO is one of the results for which isPassed() is false.
        assertFalse(check("0000").isPassed())
    }

    @Test
    fun vendorSerialAndModelChecks() {
        val sn = { v: String? -> SabaoSerialCheck(info.copy(sabaoSerial = v)).check().blockingGet() }
        val model = { v: String? -> SabaoModelCheck(info.copy(sabaoModel = v)).check().blockingGet() }
        // Null, a blank string and "unknown" must each give NOT_EXIST from both vendor checks.
        for (missing in listOf(null, " ", "unknown")) {
            assertEquals(SabaoSerialCheck.SabaoSerialResult.NOT_EXIST, sn(missing))
            assertEquals(SabaoModelCheck.SabaoModelResult.NOT_EXIST, model(missing))
        }
        assertEquals(SabaoSerialCheck.SabaoSerialResult.CONTAIN_WHITESPACE, sn("P1A 0001"))
        assertEquals(SabaoSerialCheck.SabaoSerialResult.CONTAIN_LOWERCASE, sn("p1a0001"))
        assertEquals(SabaoSerialCheck.SabaoSerialResult.PASS, sn("P1A0001"))
        assertEquals(SabaoModelCheck.SabaoModelResult.CONTAIN_WHITESPACE, model("P 1"))
        assertEquals(SabaoModelCheck.SabaoModelResult.CONTAIN_LOWERCASE, model("p1"))
        assertEquals(SabaoModelCheck.SabaoModelResult.PASS, model("P1"))
        // A run passes only if both vendor values pass, so one lowercase serial is enough to fail
        // it.
        assertTrue(sn("P1A0001").isPassed() && model("P1").isPassed() && !sn("p1a0001").isPassed())
    }

    @Test
    fun modelRuleComparesTheBuildNumberWithTheServersRule() {
        val server = ChannelServer.start(0) // seed: P1 needs build 100
        try {
            val api = Retrofit.Builder().baseUrl(server.baseUrl())
                .addConverterFactory(MoshiConverterFactory.create(app.moshi)).build().create(ServerApi::class.java)
            // The build number is read from the system property ro.build.version.incremental, so
            // each call overrides it before the check runs.
            val check = { model: String, build: String ->
                ShadowSystemProperties.override("ro.build.version.incremental", build)
                ModelRuleCheck(info.copy(sabaoModel = model), api).check().blockingGet()
            }
            // A build equal to the rule's build (100 against 100) passes.
            assertTrue(check("P1", "100") is ModelRuleCheck.ModelRuleResult.PassResult)
            // Build 99 is below 100, so the result is VersionOutdatedResult, which carries the
            // required build, 100.
            val outdated = check("P1", "99")
            assertEquals(100L, (outdated as ModelRuleCheck.ModelRuleResult.VersionOutdatedResult).version)
            assertFalse(outdated.isPassed())
            // A model that has no rule on the server passes, whatever its build.
            assertTrue(check("NO-RULE", "1") is ModelRuleCheck.ModelRuleResult.PassResult)
            // a build number that is no number, and no server, are errors (code -1)
            assertEquals(-1, (check("P1", "eng.2019") as ModelRuleCheck.ModelRuleResult.ErrorResult).code)
            // Build 150 would pass the rule, so the error on the next line can only come from the
            // server being gone.
            server.stop()
            assertEquals(-1, (check("P1", "150") as ModelRuleCheck.ModelRuleResult.ErrorResult).code)
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop()
        }
    }

    @Test
    fun timeFailsWithTheErrorWhenNoNetworkTimeComes() {
        val closed = DatagramSocket(0).run { close(); localPort } // nothing answers there
        // TimeDiagnose takes its NTP host, written as host:port, from this property.
        System.setProperty("truetime.ntpHost", "127.0.0.1:$closed")
        try {
            val report = TimeDiagnose(app).diagnose().blockingGet()
            assertFalse(report.pass)
            assertNull(report.remoteTime)
            // The report's error message contains the exception's name, so a failed sync can be
            // told apart from a wrong time.
            assertTrue(report.errorMessage!!.contains("Exception"))
        } finally {
            // Cleared so later tests in the same JVM do not inherit the dead host.
            System.clearProperty("truetime.ntpHost")
        }
    }
}
