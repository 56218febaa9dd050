/*
 * Runs the dual-screen check. It takes the display of the selected live-video media route and
 * shows a full-screen dialog on the main screen, which also shows a presentation on that second
 * display. When the dialog is dismissed, it asks the user whether the second screen looked right,
 * and the answer becomes the Report emitted by diagnose(). Below API 17, or when no such display
 * exists, a failed Report is returned at once with no UI. The two Display fields of Report are
 * marked @Transient, so only pass, extra, title, project and result are serialized.
 */
package me.raid.hardwarediagnose.hardware.dualscreen

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.media.MediaRouter
import android.os.Build
import android.view.Display
import android.view.WindowManager
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import me.raid.hardwarediagnose.diagnose.task.DiagnoseTask
import me.raid.hardwarediagnose.diagnose.diagnosereportimpl.StandardDiagnoseReport
import me.raid.hardwarediagnose.util.getTypedSystemService

class DualscreenDiagnose(private val context: Context) : DiagnoseTask {

    /**
     * Project id 13 must match the default Report.project and the check in
     * DualscreenDiagnoseLayoutContainer.showProgress.
     */
    override fun getProject(): Int = 13

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun diagnose(): Single<out Report> {
        // The default display is read before the version check, so even the early failure reports
        // carry it.
        val defaultDisplay = context.getTypedSystemService<WindowManager>(Context.WINDOW_SERVICE).defaultDisplay
        //Android 低于JB 4.2 报告失败
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Single.just(Report(false, defaultDisplay, null, "Android 系统版本过低"))
        }
        // A null result means either no live-video route is selected or that route has no
        // presentation display.
        val displays = findPresentationDisplay(context)

        if (displays == null) {
            return Single.just(Report(false, defaultDisplay, null, "no display found"))
        }

        val mainDialog = MainScreenDialog(context, displays)
        mainDialog.show()
        // The dismiss listener is registered when the Single is subscribed. The Single succeeds
        // only when one of the two buttons is tapped, and setCancelable(false) keeps back or
        // outside taps from closing the question without an answer.
        return Single.create { emitter ->
            mainDialog.setOnDismissListener {
                AlertDialog.Builder(context).setMessage("副屏显示正常吗?")
                    .setPositiveButton("是的") { _, _ ->
                        emitter.onSuccess(Report(true, defaultDisplay, displays))
                    }
                    .setNegativeButton("不是") { _, _ ->
                        emitter.onSuccess(Report(false, defaultDisplay, displays))
                    }.setCancelable(false).create().show()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun findPresentationDisplay(context: Context): Display? {
        // Returns the presentation display of the route currently selected for live video. A null
        // route also yields null.
        val mediaRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        val route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
        return route?.presentationDisplay
    }

    /**
     * If result is not given, it is derived from pass: pass=true gives 1 and pass=false gives 0.
     */
    @JsonClass(generateAdapter = true)
    data class Report(
            @Json(name = "pass")
            val pass: Boolean,
            @Transient
            val mainDisplay: Display? = null,
            @Transient
            val subDisplay: Display? = null,
            @Json(name = "extra")
            val extra: String? = null,
            @Json(name = "title")
            override val title: String = "Dualscreen",
            @Json(name = "testProject")
            override val project: Int = 13,
            @Json(name = "testResult")
            override val result: Int = if (pass) 1 else 0
    ) : StandardDiagnoseReport

    companion object

}
