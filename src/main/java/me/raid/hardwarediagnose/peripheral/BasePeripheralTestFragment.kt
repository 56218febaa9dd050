/*
 * Runs a repeated peripheral test as a dialog. A subclass reports each attempt through
 * recordSuccess or recordFailure, which add a timestamped entry to testResultBuilder and then move
 * to the next step. Once the step count passes the batch quantity from the "batch_qty" preference,
 * a confirm dialog asks whether to finish. Confirming writes the log as JSON into the result
 * preference and opens PeripheralTestReportActivity, while declining lifts the limit so testing
 * goes on. onResume restarts the run, clearing the counters, the stored result and the log.
 */
package me.raid.hardwarediagnose.peripheral

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentTransaction
import android.view.View
import me.raid.hardwarediagnose.util.PreferenceFactory
import me.raid.hardwarediagnose.widget.BaseDialogFragment

abstract class BasePeripheralTestFragment : BaseDialogFragment() {
    private val scannerCode = 101
    private val cardReaderCode = 103
    private val keyboardCode = 104
    private val cashDrawerCode = 105
    private val scaleCode = 106
    private val customerDisplayCode = 107
    private val scaleDisplayCode = 108
    private val code102 = 102
    /**
     * Stored under the key returned by getReportData; finishWithReport passes that same string to
     * the report activity as the "DATA" extra.
     */
    protected var result by PreferenceFactory.preference(getReportData(), "")
    private var batchName by PreferenceFactory.preference("batch_name", "A-B-C-D")
    /**
     * Defaults to Integer.MAX_VALUE, so without a saved batch quantity the step count never passes
     * it and only confirmExit leads to the report.
     */
    private var needTestBatchQty by PreferenceFactory.preference("batch_qty", Integer.MAX_VALUE)
    private var currentIndex = 1
    private var maxIndex = 1
    /**
     * Lazy, so batchName and testProjectCode are read on first use, not at construction; a batch name
     * changed after that first use is not picked up.
     */
    protected val testResultBuilder by lazy {
        PeripheralTestLog(getReportTitle(), batchName, getTestProjectCode())
    }

    abstract fun getReportData(): String

    abstract fun getReportTitle(): String

    abstract fun getTestProjectCode(): Int

    abstract fun updateUi()

    protected fun getScannerCode(): Int {
        return this.scannerCode
    }

    protected fun getCardReaderCode(): Int {
        return this.cardReaderCode
    }

    protected fun getKeyboardCode(): Int {
        return this.keyboardCode
    }

    protected fun getCashDrawerCode(): Int {
        return this.cashDrawerCode
    }

    protected fun getScaleCode(): Int {
        return this.scaleCode
    }

    protected fun getCustomerDisplayCode(): Int {
        return this.customerDisplayCode
    }

    protected fun getScaleDisplayCode(): Int {
        return this.scaleDisplayCode
    }

    abstract fun showResult(seq: String)

    protected fun showConfirmDialog(
        positive: (v: View) -> Unit,
        negative: (v: View) -> Unit
    ) {
        val transaction = fragmentManager?.beginTransaction()?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // The same lazily created dialog is reused for every confirmation, and each call replaces
        // both of its listeners.
        peripheralTestFragment().show(transaction, "PeripheralAfterTestFragment")
        peripheralTestFragment().setNegativeListener { view -> negative(view) }
        // The result is written before positive runs, so finishWithReport opens the report with
        // the current log.
        peripheralTestFragment().setPositiveListener { view ->
            updateResult()
            positive(view)
        }
    }

    protected fun startReportActivity(tag: String) {
        val context = activity as Context
        val intent = Intent(context, PeripheralTestReportActivity::class.java)
        intent.putExtra("DATA", tag)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        maxIndex = needTestBatchQty
        currentIndex = 1
        result = ""
        testResultBuilder.reset()
        updateUi()
    }

    private fun updateResult() {
        result = testResultBuilder.toJson()
    }

    private fun abortTest() {
        // Steps back from the overflow index and removes the limit, so advanceStep continues
        // instead of reopening the dialog; with a quantity of 3, currentIndex goes 4 → 3 → 4 and
        // step 4 is shown.
        currentIndex--
        maxIndex = Integer.MAX_VALUE
        advanceStep()
    }

    protected fun finishWithReport() {
        startReportActivity(getReportData())
        dismiss()
    }

    protected open fun onStepAdvanced() {}

    private val afterTestDialog by lazy { PeripheralTestFragment.newInstance() }

    private fun peripheralTestFragment() = afterTestDialog

    /**
     * currentIndex starts at 1 and each recorded result raises it by one, so with maxIndex 3 the
     * third result makes it 4 and opens the finish dialog instead of updating the UI.
     */
    private fun advanceStep() {
        currentIndex++
        if (currentIndex > maxIndex) {
            showConfirmDialog(
                { finishWithReport() },
                { abortTest() }
            )
            return
        }
        updateUi()
        showResult(currentIndex.toString())
        onStepAdvanced()
    }

    protected fun recordFailure() {
        testResultBuilder.addResult(System.currentTimeMillis().toString(), false)
        advanceStep()
    }

    protected fun recordSuccess() {
        testResultBuilder.addResult(System.currentTimeMillis().toString(), true)
        advanceStep()
    }

    protected fun confirmExit() {
        // Declining does nothing, leaving the run and its counters as they were.
        showConfirmDialog({ finishWithReport() }) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
