package me.raid.hardwarediagnose.peripheral.cashdrawer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.R
import java.io.IOException

/** Peripheral test page for the cash drawer. */

class CashDrawerFragment : BasePeripheralTestFragment() {
    companion object {
        fun create(): CashDrawerFragment = CashDrawerFragment()
    }

    /**
     * Broadcast action sent to the host when the open button is pressed. Changing it means the
     * drawer is no longer triggered through the broadcast path.
     */
    private val drawerAction: String = "android.intent.money_test.action"

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and
     * non-graphical fragments can return null (which is the default implementation). This will be
     * called between [.onCreate] and [.onActivityCreated].
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The
     * fragment should not add the view itself, but this can be used to generate the
     * LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     * here.
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_cash_drawer, null)


    /** Called immediately after [.onCreateView] has returned, but before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created. The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化按钮文本、监听器
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setText(R.string.finish)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setText(R.string.failed)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setText(R.string.success)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setOnClickListener { confirmExit() }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setOnClickListener { recordFailure() }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setOnClickListener { recordSuccess() }
        // Only the open button fires the drawer. The three confirm buttons only record or exit, so
        // a pass or fail can be recorded without ever pressing it.
        requireView().findViewById<TextView>(R.id.fragment_cash_drawer_tv_open).setOnClickListener { openDrawer() }
    }

    /** Sends the cash drawer broadcast and writes 0 to the att_test node. */
    private fun openDrawer() {
        // activity is null once the fragment is detached. The broadcast is then skipped, but the
        // node write below still runs.
        activity?.sendBroadcast(Intent(drawerAction))

        val runtime = Runtime.getRuntime()
        try {
            // The redirect needs a shell, so the command goes through "sh -c" rather than being
            // passed as separate argv entries. exec returns without waiting for the process, and
            // its exit status is never read.
            runtime.exec(arrayOf("sh", "-c", "echo 0 > /sys/devices/platform/att_test/test"))
        } catch (e: IOException) {
            // Only a failure to start the process lands here. The click still completes and no
            // result is recorded.
            e.printStackTrace()
        }
    }

    /**
     * 展示当前进度
     *
     * @param seq 当前进度
     */

    override fun showResult(seq: String) {
        // 展示当前进度
        requireView().findViewById<TextView>(R.id.layout_test_num_seq).setText(seq)
    }

    override fun updateUi() {
    }

    /**
     * @return Fragment名称
     */
    override fun getReportData(): String {
        // Fixed key that identifies this page in report data. It is kept independent of the
        // localized title.
        return "CashDrawerFragment"
    }

    override fun getTestProjectCode(): Int {
        // The project code for this page comes from the shared cash drawer test code in the base
        // class.
        return getCashDrawerCode()
    }

    /** 返回报告中条目标题
     */
    override fun getReportTitle(): String = getString(R.string.cash_drawer)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
