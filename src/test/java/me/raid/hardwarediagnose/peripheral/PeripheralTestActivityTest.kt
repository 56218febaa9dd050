/*
 * Runs the test flow of PeripheralTestActivity end to end. A tile opens the batch dialog, and
 * saving it opens the test's dialog fragment, whose three buttons record results or finish.
 * Confirming the after-test dialog stores the run as JSON in the PERIPHERAL_TEST preferences under
 * the fragment's tag, then starts the report activity with that tag as the DATA extra. The scanner
 * and card reader tests also check how typed input is compared with the expected code. Clicks are
 * always followed by draining the main looper before any assertion.
 */
package me.raid.hardwarediagnose.peripheral

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.LayoutLeftTextCenterEditRightButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PeripheralTestActivityTest {
    /**
     * Built when the field is set up, and JUnit makes a new instance per test, so each test gets a
     * freshly set-up activity.
     */
    private val controller = Robolectric.buildActivity(PeripheralTestActivity::class.java).setup()
    private val activity = controller.get()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("PERIPHERAL_TEST", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun View.row(id: Int) = findViewById<LayoutLeftTextCenterEditRightButton>(id)

    /** Taps the tile, fills in the batch dialog and saves; the test's dialog fragment's view. */
    private fun startTest(tile: Int, tag: String, batch: String = "B-1", qty: String = ""): View {
        activity.findViewById<View>(tile).performClick()
        idle()
        val batchView = dialog("PeripheralBeforeTestFragment")!!.view!!
        batchView.row(R.id.batch_num).centerContentView.setText(batch)
        batchView.row(R.id.batch_qty).centerContentView.setText(qty)
        batchView.click(R.id.layout_two_confirm_button_positive)
        return dialog(tag)!!.view!!
    }

    /**
     * The confirm that stores the run and starts the report.
     */
    private fun confirm() = dialog("PeripheralAfterTestFragment")!!.view!!.click(R.id.layout_two_confirm_button_positive)

    /**
     * Consumes the next started intent from the shadow's queue.
     */
    private fun startedReport(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun keyboardRunIsStoredAndReported() {
        val view = startTest(R.id.layout_keyboard, "KeyboardFragment")
        assertEquals("正常", view.findViewById<TextView>(R.id.layout_three_confirm_button_right).text.toString())
        view.findViewById<EditText>(R.id.fragment_keyboard_key_in).setText("qwe")
        view.click(R.id.layout_three_confirm_button_right)
        assertEquals("", view.findViewById<EditText>(R.id.fragment_keyboard_key_in).text.toString())
        assertEquals("2", view.findViewById<TextView>(R.id.layout_test_num_seq).text.toString())
        view.click(R.id.layout_three_confirm_button_center)
        view.click(R.id.layout_three_confirm_button_left)
        confirm()

        val report = startedReport()
        assertEquals("KeyboardFragment", report.getStringExtra("DATA"))
        val run = JSONObject(prefs.getString("KeyboardFragment", ""))
        assertEquals("键盘", run.getString("elements_species"))
        assertEquals("B-1", run.getString("batch_number"))
        assertEquals(2, run.getInt("testing_amount"))
        assertEquals(1, run.getInt("num_success"))
        assertEquals(104, run.getInt("test_project_code"))
        assertNull(dialog("KeyboardFragment"))
    }

    @Test
    fun aRunAfterAResumeStartsAtItsOwnFirstResult() {
        val view = startTest(R.id.layout_keyboard, "KeyboardFragment")
        view.click(R.id.layout_three_confirm_button_right)
        SystemClock.sleep(60_000)
        controller.pause().resume()
        view.click(R.id.layout_three_confirm_button_right)
        view.click(R.id.layout_three_confirm_button_left)
        confirm()
        val run = JSONObject(prefs.getString("KeyboardFragment", ""))
        assertEquals(1, run.getInt("testing_amount"))
        assertEquals(run.getLong("end_time"), run.getLong("start_time"))
    }

    @Test
    fun batchCancelStartsNoTestAndSaveKeepsTheBatch() {
        activity.findViewById<View>(R.id.layout_cash_drawer).performClick()
        idle()
        // Cancelling the batch dialog opens no test fragment.
        dialog("PeripheralBeforeTestFragment")!!.view!!.click(R.id.layout_two_confirm_button_negative)
        assertNull(dialog("CashDrawerFragment"))

        startTest(R.id.layout_cash_drawer, "CashDrawerFragment", "A-7", "12")
        // Saving the batch keeps the name and the parsed quantity in the preferences.
        assertEquals("A-7", prefs.getString("batch_name", null))
        assertEquals(12, prefs.getInt("batch_qty", 0))
    }

    @Test
    fun batchLimitAsksToFinishAndCancelGoesOn() {
        // With qty 2, the first result does not ask to finish, but the second one does, while the
        // counter still reads 2.
        val view = startTest(R.id.layout_keyboard, "KeyboardFragment", qty = "2")
        view.click(R.id.layout_three_confirm_button_right)
        assertNull(dialog("PeripheralAfterTestFragment"))
        view.click(R.id.layout_three_confirm_button_center)
        val confirm = dialog("PeripheralAfterTestFragment")!!
        assertEquals("2", view.findViewById<TextView>(R.id.layout_test_num_seq).text.toString())

        // The negative button goes on with the run: the counter moves to 3, and further results
        // neither bring the dialog back nor start the report.
        confirm.view!!.click(R.id.layout_two_confirm_button_negative)
        assertEquals("3", view.findViewById<TextView>(R.id.layout_test_num_seq).text.toString())
        view.click(R.id.layout_three_confirm_button_right)
        // A fragment still found by its tag but no longer added counts as absent.
        assertNull(dialog("PeripheralAfterTestFragment")?.takeIf { it.isAdded })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** What a scanner reads from the barcode on screen. */
    private fun scan(view: View): String {
        val bitmap = (view.findViewById<ImageView>(R.id.fragment_scanner_iv_barcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun scannerComparesTheScanWithTheBarcode() {
        val view = startTest(R.id.layout_scanner, "ScannerFragment")
        val row = view.row(R.id.fragment_scanner_result)
        val code = scan(view)
        val result = row.findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result)
        // A prefix of the code gives no verdict.
        row.centerContentView.setText(code.dropLast(1))
        assertEquals("", result.text.toString())
        // Char plus Int gives the following character, so this input has the right length and a
        // wrong last character.
        row.centerContentView.setText(code.dropLast(1) + (code.last() + 1))
        assertEquals("错误", result.text.toString())
        // Surrounding spaces are ignored, so the input is trimmed before it is compared.
        row.centerContentView.setText(" $code ")
        assertEquals("正确", result.text.toString())

        Thread.sleep(2)
        // The next result clears the input and puts a different barcode on screen; the stored run
        // carries code 101.
        view.click(R.id.layout_three_confirm_button_right)
        assertEquals("", row.centerContentView.text.toString())
        assertNotEquals(code, scan(view))
        view.click(R.id.layout_three_confirm_button_left)
        confirm()
        assertEquals(101, JSONObject(prefs.getString("ScannerFragment", "")).getInt("test_project_code"))
    }

    @Test
    fun cardReaderAsksForTheCardNumberThenCompares() {
        val view = startTest(R.id.layout_card_reader, "CardReaderFragment")
        val input = dialog("CardNumberInputFragment")!!.view!!
        // The positive button with an empty number only toasts and leaves the dialog open.
        input.click(R.id.layout_two_confirm_button_positive)
        assertEquals("请输入测试卡号", ShadowToast.getTextOfLatestToast())
        input.findViewById<EditText>(R.id.fragment_card_number_input_et_card_number).setText("6222021234")
        input.click(R.id.layout_two_confirm_button_positive)
        assertEquals("6222021234", view.findViewById<TextView>(R.id.fragment_card_reader_expected).text.toString())
        val row = view.row(R.id.fragment_card_reader_actual)
        row.centerContentView.setText("6222021234")
        assertEquals("正确", row.findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result).text.toString())
        view.click(R.id.layout_three_confirm_button_right)
        // The expected number stays the same after a result is recorded, so it is not asked for
        // again for each card; code 103.
        assertEquals("6222021234", view.findViewById<TextView>(R.id.fragment_card_reader_expected).text.toString())

        view.click(R.id.layout_three_confirm_button_left)
        confirm()
        assertEquals("CardReaderFragment", startedReport().getStringExtra("DATA"))
        assertEquals(103, JSONObject(prefs.getString("CardReaderFragment", "")).getInt("test_project_code"))
    }

    @Test
    fun cancellingTheCardNumberOffersToFinishOrAskAgain() {
        startTest(R.id.layout_card_reader, "CardReaderFragment")
        // Cancelling the number input asks whether to finish. Declining asks for the number again,
        // and cancelling a second time, then confirming, finishes with a report.
        dialog("CardNumberInputFragment")!!.view!!.click(R.id.layout_two_confirm_button_negative)
        dialog("PeripheralAfterTestFragment")!!.view!!.click(R.id.layout_two_confirm_button_negative)
        assertTrue(dialog("CardNumberInputFragment")!!.isAdded)
        dialog("CardNumberInputFragment")!!.view!!.click(R.id.layout_two_confirm_button_negative)
        confirm()
        assertEquals("CardReaderFragment", startedReport().getStringExtra("DATA"))
    }

    @Test
    fun cashDrawerOpenSendsTheDrawerBroadcast() {
        val view = startTest(R.id.layout_cash_drawer, "CashDrawerFragment")
        // The open button sends the drawer broadcast; one pass then stores num_success 1 and code
        // 105.
        view.click(R.id.fragment_cash_drawer_tv_open)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        assertEquals("android.intent.money_test.action", sent.last().action)
        view.click(R.id.layout_three_confirm_button_right)
        view.click(R.id.layout_three_confirm_button_left)
        confirm()
        val run = JSONObject(prefs.getString("CashDrawerFragment", ""))
        assertEquals(1, run.getInt("num_success"))
        assertEquals(105, run.getInt("test_project_code"))
    }
}
