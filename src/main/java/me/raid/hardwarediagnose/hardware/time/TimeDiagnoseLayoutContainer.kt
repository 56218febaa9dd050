/*
 * Binds one diagnose list item for the time check: a checkbox, a title text, a status label and a
 * collapsible report panel. showProgress is the entry point. It colours the status through
 * StatusMapper and, once the check has passed or failed, fills the panel with the local and remote
 * times via showReport. reset clears the status and hides the panel so the holder can be reused.
 * Instances come from the Creator companion, which inflates the item layout.
 */
package me.raid.hardwarediagnose.hardware.time

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.hardware.DiagnoseItem
import me.raid.hardwarediagnose.hardware.HardwareDiagnose
import me.raid.hardwarediagnose.hardware.StatusMapper
import me.raid.hardwarediagnose.widget.LabelAndContentView
import me.raid.hardwarediagnose.widget.ViewHolderFactory
import java.text.SimpleDateFormat
import java.util.Locale

class TimeDiagnoseLayoutContainer(private val itemView: View) :
        DiagnoseItem {

    private val checkBox = itemView.findViewById(R.id.cb) as CheckBox
    private val textView = itemView.findViewById(R.id.tv) as TextView
    /**
     * Created lazily on the first report and reused after that; it formats in the default locale
     * and includes the zone offset.
     */
    private val dateFormatter by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZ", Locale.getDefault())
    }

    override fun getView() = itemView

    override val containerView: View
        get() = itemView

    override fun getCheckBox() = checkBox

    override fun getTextView() = textView

    override fun showProgress(progress: HardwareDiagnose.Progress) {
        // Only progress whose project is 5 may be bound here; any other value throws, so a
        // mismatched holder and task fail at once instead of showing the wrong data.
        if (progress.project != 5) {
            throw IllegalArgumentException("project not match, expected: 5, actual: ${progress.project}")
        }

        val (statusText, color) = StatusMapper.map(progress.state)
        itemView.findViewById<TextView>(R.id.tv_status)
                .also {
                    it.text = statusText
                }

        itemView.findViewById<TextView>(R.id.tv_status)
                .setTextColor(color)

        // Only the finished states carry a report; for any other state the panel is left as it is,
        // so a reset is needed to hide an earlier report.
        when (progress.state) {
            is HardwareDiagnose.Progress.ProgressState.FailedState -> {
                progress.state.report
                        .let {
                            // The cast assumes a finished time check always attaches a
                            // TimeDiagnose.Report; any other report type throws
                            // ClassCastException.
                            showReport(it as TimeDiagnose.Report)
                        }
            }
            is HardwareDiagnose.Progress.ProgressState.PassedState -> {
                progress.state.report
                        .let {
                            showReport(it as TimeDiagnose.Report)
                        }
            }
            else -> Unit
        }
    }

    /**
     * Clears the status text but keeps its colour; the next showProgress sets both again.
     */
    override fun reset() {
        itemView.findViewById<TextView>(R.id.tv_status)
                .let {
                    it.text = ""
                }
        hideReport()
    }

    fun showReport(report: TimeDiagnose.Report) {
        itemView.findViewById<LinearLayout>(R.id.layout_report)
                .let {
                    it.visibility = View.VISIBLE
                }
        itemView.findViewById<LabelAndContentView>(R.id.layout_local_time)
                .let {
                    it.setContent(dateFormatter.format(report.localTime))
                }

        itemView.findViewById<LabelAndContentView>(R.id.layout_remote_time)
                .let {
                    val remote = report.remoteTime
                    // When no remote time was obtained, the remote row shows the report's error
                    // message instead.
                    if (null != remote) {
                        it.setContent(dateFormatter.format(remote))
                    } else {
                        it.setContent(report.errorMessage)
                    }
                }
    }

    fun hideReport() {
        itemView.findViewById<LinearLayout>(R.id.layout_report)
                .let {
                    it.visibility = View.GONE
                }
    }

    companion object Creator : ViewHolderFactory {
        override fun createHolder(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): TimeDiagnoseLayoutContainer {
            // The inflated layout must contain the cb and tv views, which the constructor looks up
            // at once; the status and report views are looked up on each call.
            return TimeDiagnoseLayoutContainer(inflater.inflate(R.layout.layout_diagnose_item_time, parent, attachToRoot))
        }
    }
}
