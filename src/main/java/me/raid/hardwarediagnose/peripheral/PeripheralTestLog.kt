/*
 * Records pass/fail results of a peripheral test run, each keyed by a millisecond timestamp
 * string, and turns them into a JSON record. Callers feed addResult in time order, call toJson to
 * build the record, and call reset before the next run. TestResultReporter reads a JSON record
 * with the same keys that toJson writes from a preference named by its tag, then turns it into a
 * TestSummary or into an UploadReport string serialized with fastjson.
 */
package me.raid.hardwarediagnose.peripheral

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.PropertyFilter
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.hardware.HardwareDiagnoseIdProvider
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfoProvider
import me.raid.hardwarediagnose.util.PreferenceFactory
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 外设测试日志
 */
class PeripheralTestLog(
    private val elementsSpecies: String,
    private val batchNumber: String,
    private val testProjectCode: Int
) {

    /**
     * Replaced by reset and filled by toJson, so calling toJson twice overwrites the same keys
     * instead of adding new ones.
     */
    private lateinit var testResult: JSONObject
    /**
     * Holds one single-key object per addResult, such as {"1000": true}; its length becomes
     * testing_amount.
     */
    private var details = JSONArray()
    /**
     * Only the sizes of these two lists are used, as num_success and num_failed.
     */
    private val successResults = mutableListOf<Boolean>()
    private val failureResults = mutableListOf<Boolean>()
    /**
     * A value of 0 means no result has been added yet; addResult relies on this to set the start
     * only once.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L

    init {
        reset()
    }

    /**
     * Each call reparses the current preference value; if nothing is stored, parsing the empty
     * default throws JSONException.
     */
    class TestResultReporter(private val tag: String) {
        private val result: String by PreferenceFactory.preference(tag, "")
        private val userID: String by PreferenceFactory.preference("USER_ID", "")
        private val idProvider by lazy { HardwareDiagnoseIdProvider() }

        fun toSummary(): TestSummary {
            val testResultObject = JSONObject(result)
            val detailArray = testResultObject.optJSONArray("details")
            // Flattens every detail object into (timestamp, passed) pairs; a key that is not
            // numeric makes toLong throw NumberFormatException.
            val details = (0 until detailArray.length()).map {
                val itemObject = detailArray.opt(it) as JSONObject
                itemObject.keys().asSequence()
                    .map { key -> Pair(key.toLong(), itemObject.optBoolean(key)) }.toList()
            }.flatten()

            // Every field is read as a string, so a stored number such as 3 comes back as "3".
            return TestSummary(testResultObject.optString("testing_num"),
                testResultObject.optString("testing_staff"),
                testResultObject.optString("elements_species"),
                testResultObject.optString("batch_number"),
                testResultObject.optString("testing_amount"),
                testResultObject.optString("testing_duration"),
                testResultObject.optString("num_success"),
                testResultObject.optString("num_failed"),
                details)
        }

        override fun toString(): String {
            val testResultObject = JSONObject(result)
            val batchNumber = testResultObject.optString("batch_number")
            val testAmount = testResultObject.optInt("testing_amount", 0)
            val numSuccess = testResultObject.optInt("num_success")
            val numFailed = testResultObject.optInt("num_failed")
            val startTime = testResultObject.optLong("start_time")
            val endTime = testResultObject.optLong("end_time")
            // A run counts as passed (1) only when failures are strictly fewer than successes; for
            // example, 2 successes and 2 failures give 0.
            val testResult = if (numFailed < numSuccess) 1 else 0

            val testProjectCode = testResultObject.optInt("test_project_code")
            val orderNumber = idProvider.orderNumber
            val deviceInfo = DeviceInfoProvider.getDeviceInfo(App.getInstance()).toString()

            // Device type 1, test type 0 and a single TestItem with result 1 are fixed values
            // here; only the counts, times, batch and project code come from the stored record.
            return JSON.toJSONString(UploadReport(userID, "", deviceInfo, listOf(UploadReport.PeripheralTestReport(
                1,
                0,
                batchNumber,
                orderNumber,
                "",
                testAmount,
                numSuccess,
                startTime,
                endTime,
                "",
                testResult,
                listOf(UploadReport.TestItem(
                    testProjectCode,
                    "",
                    1)))
            )), PropertyFilter { _, name, _ ->
                // 序列化时排除deviceInfo，之后作为JSON对象单独放入
                !name.equals("deviceInfo", true)
            }).run { JSONObject(this) }.also {
                // deviceInfo was left out during serialization and is inserted here as a parsed
                // object, so it appears nested and not as an escaped string; this requires its
                // toString to be valid JSON text.
                it.put("deviceInfo", JSONObject(deviceInfo))
            }.toString()
        }
    }

    /**
     * 测试结果上报
     */
    data class UploadReport(
        val testerID: String,
        val authKey: String,
        val deviceInfo: String,
        val tests: List<PeripheralTestReport>) {
        data class PeripheralTestReport(
            val deviceType: Int,
            val testType: Int,
            val batch: String,
            val orderNumber: String,
            val testSettings: String,
            val testNumber: Int,
            val testQualifiedNumber: Int,
            val testStartTime: Long,
            val testEndTime: Long,
            val note: String,
            val testResult: Int,
            val testInfo: List<TestItem>) {
            override fun toString(): String =
                "SinglePeripheralTestReport(deviceType=$deviceType, testType=$testType, batch=$batch, " +
                    "orderNumber=$orderNumber, testSettings=$testSettings, testNumber=$testNumber, " +
                    "testQualifiedNumber=$testQualifiedNumber, testStartTime=$testStartTime, " +
                    "testEndTime=$testEndTime, note=$note, testResult=$testResult, testInfo=$testInfo)"
        }
        data class TestItem(val testProject: Int, val testInfo: String, val testResult: Int) {
            override fun toString(): String =
                "TestInfo(testProject=$testProject, testInfo=$testInfo, testResult=$testResult)"
        }

        override fun toString(): String =
            "UploadPeripheralTestReport(testerID=$testerID, authKey=$authKey, deviceInfo=$deviceInfo, tests=$tests)"
    }

    data class TestSummary(
        val testNumber: String,
        val testStaff: String,
        val elementsSpecies: String,
        val batchNumber: String,
        val testingAmount: String,
        val testDuration: String,
        val numSuccess: String,
        val numFailed: String,
        val details: List<Pair<Long, Boolean>>) {
        override fun toString(): String =
            "Result(testNumber=$testNumber, testStaff=$testStaff, elementsSpecies=$elementsSpecies, " +
                "batchNumber=$batchNumber, testingAmount=$testingAmount, testDuration=$testDuration, " +
                "numSuccess=$numSuccess, numFailed=$numFailed, details=$details)"
    }

    /**
     * The name must be a numeric millisecond timestamp. For example, adding "1000" and then "4000"
     * gives a start of 1000, an end of 4000 and a duration of 3 seconds.
     */
    fun addResult(name: String, result: Boolean) {
        details.put(JSONObject().apply {
            put(name, result)
        })

        if (result) {
            successResults.add(result)
        } else {
            failureResults.add(result)
        }

        if (startTime == 0L) startTime = name.toLong()
        // The end is always the last name added, not the largest one, so results must arrive in
        // time order.
        endTime = name.toLong()
    }

    /**
     * Clears the results and the times, so a new run starts at its own first result.
     */
    fun reset() {
        startTime = 0L
        endTime = 0L
        successResults.clear()
        failureResults.clear()
        // A new array is needed because toJson stores the old one by reference.
        details = JSONArray()
        testResult = JSONObject()
    }

    fun toJson(): String {
        testResult.put("testing_num", "")
        testResult.put("testing_staff", "")
        testResult.put("elements_species", elementsSpecies)
        testResult.put("batch_number", batchNumber)
        testResult.put("testing_amount", details.length())
        // The conversion truncates, so 3999 ms becomes 3 seconds.
        testResult.put("testing_duration", TimeUnit.MILLISECONDS.toSeconds(endTime - startTime))
        testResult.put("start_time", startTime)
        testResult.put("end_time", endTime)

        testResult.put("num_success", successResults.size)
        testResult.put("num_failed", failureResults.size)

        // The array is stored by reference, so results added after this call also show up in
        // testResult until reset replaces the array.
        testResult.put("details", details)
        testResult.put("test_project_code", testProjectCode)

        return testResult.toString()
    }
}
