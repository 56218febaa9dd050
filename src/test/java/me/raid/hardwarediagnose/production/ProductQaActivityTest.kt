/*
 * Runs the production QA screen under Robolectric against the channel server that the QaServer
 * rule starts for each test, and checks both what the screen shows and what verdict the server
 * stores. A verdict is chosen and sent, then the main looper is drained so the response is handled
 * before any assertion. productionResult reads the stored verdict back from the server's
 * order-detail JSON. The second test uses the conflict dialog's three buttons in turn, so each
 * step depends on the server state left by the step before it.
 */
package me.raid.hardwarediagnose.production

import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.LabelAndContentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProductQaActivityTest {
    /**
     * The annotation goes on the getter because JUnit only accepts rules on public fields or
     * methods.
     */
    @get:Rule
    val qa = QaServer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through its lifecycle to resumed, and idle() then lets the first
     * load finish.
     */
    private fun start() = Robolectric.buildActivity(ProductQaActivity::class.java).setup().get().also { idle() }

    /**
     * verdict is the id of a radio button, so the verdict is checked before send is clicked.
     */
    private fun ProductQaActivity.send(verdict: Int) {
        findViewById<View>(verdict).performClick()
        findViewById<View>(R.id.btn_send).performClick()
        idle()
    }

    private fun ProductQaActivity.shown(id: Int) = findViewById<LabelAndContentView>(id).content.toString()

    /**
     * The pattern takes one digit with an optional minus sign, so -1, 0 and 1 are read in full;
     * for example "productionCheckResult":-1 gives -1. A missing key fails at the !!.
     */
    private fun productionResult(sn: String) =
        Regex("\"productionCheckResult\":(-?\\d)").find(qa.orderDetail(sn))!!.groupValues[1].toInt()

    private fun conflictDialog() = ShadowDialog.getLatestDialog() as SnConflictDialog

    private fun SnConflictDialog.press(id: Int) {
        findViewById<View>(id)!!.performClick()
        idle()
    }

    @Test
    fun showsTheDeviceAndUploadsTheVerdictWhenTheSnIsFree() {
        val activity = start()
        assertEquals("P1", activity.shown(R.id.layout_sabao_model))
        assertEquals("P1A0001", activity.shown(R.id.layout_sabao_sn))
        // Before anything has been sent, the server reports -1 for the SN.
        assertEquals(-1, productionResult("P1A0001"))
        activity.send(R.id.rb_pass)
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, productionResult("P1A0001"))
    }

    @Test
    fun aConflictShowsWhoUploadedAndOffersCancelSendAnywayAndModify() {
        val activity = start()
        // This first pass records QA-001 as the uploader of the SN, so every later send for the
        // same SN raises the conflict dialog.
        activity.send(R.id.rb_pass)

        activity.send(R.id.rb_fail)
        var dialog = conflictDialog()
        // Only the opening, which names the earlier uploader, is compared.
        assertTrue(dialog.findViewById<TextView>(R.id.tv_info)!!.text.startsWith("已经由 QA-001 于 "))
        dialog.press(R.id.btn_cancel)
        assertFalse(dialog.isShowing)
        // Cancel closes the dialog and leaves the stored pass unchanged.
        assertEquals(1, productionResult("P1A0001"))

        activity.send(R.id.rb_fail)
        dialog = conflictDialog()
        dialog.press(R.id.btn_send)
        assertFalse(dialog.isShowing)
        // Sending anyway overwrites the pass with the fail, which is stored as 0.
        assertEquals(0, productionResult("P1A0001"))

        activity.send(R.id.rb_pass)
        conflictDialog().press(R.id.btn_modify)
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        // The editor's EditText is the first child of the custom-view frame of the AlertDialog,
        // and it starts out holding the current SN.
        val input = editor.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as EditText
        assertEquals("P1A0001", input.text.toString())
        input.setText("P1A0009")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("P1A0009", activity.shown(R.id.layout_sabao_sn))
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        // After the edit, the verdict is stored under the new SN and the screen shows that SN.
        assertEquals(1, productionResult("P1A0009"))
    }
}
