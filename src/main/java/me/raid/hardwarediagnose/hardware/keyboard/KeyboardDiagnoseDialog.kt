/*
 * Top-anchored dialog for testing keys: it picks a keyboard view by device model, logs every key
 * event the dialog receives, forwards each event to that view, and closes through two buttons that
 * first run optional caller callbacks.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import kotlinx.android.synthetic.main.dialog_keyboard_diagnose.*
import kotlinx.android.synthetic.main.dialog_keyboard_diagnose.view.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.FrameRateMonitor

class KeyboardDiagnoseDialog(context: Context) : AppCompatDialog(context) {

    private var positiveListener: ((View) -> Unit)? = null
    private var negativeListener: ((View) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_keyboard_diagnose)
        window!!.setGravity(Gravity.TOP)
        setupViews()
    }

    private fun setupViews() {
        bar.title = "键盘检测"

        // Models in this list get the KeyboardKeyRouter layout; any other model falls back to
        // FullKeyboardView.
        val keyboardView = LayoutInflater.from(context).let {
            when (Build.MODEL) {
                "LQK-A7", "A7", "S15", "S16"
                -> KeyboardKeyRouter.create(it)
                else
                -> FullKeyboardView.create(it)
            }
        }
        layout_keyboard_container.addView(keyboardView.containerView)

        // Callbacks are read at click time, so the setters may run before or after show; with none
        // set, a click only dismisses.
        layout_buttons.btn_positive.setOnClickListener {
            positiveListener?.invoke(it)
            dismiss()
        }
        layout_buttons.btn_negative.setOnClickListener {
            negativeListener?.invoke(it)
            dismiss()
        }

        // Returning true also stops the dialog's default key handling, so Back does not close it
        // and only the buttons do.
        setOnKeyListener { _, _, event ->
            FrameRateMonitor.appendLog(tv_log, sv_log, event.toLogText(), 50)
            keyboardView.handleKeyEvent(event)
            return@setOnKeyListener true  // 消耗掉该按键事件
        }
    }

    /**
     * Maps an event to a log line, e.g. ACTION_DOWN on KEYCODE_A gives "按下 KEYCODE_A"; actions
     * other than down and up are labelled 未知.
     */
    private fun KeyEvent.toLogText() = when (action) {
        KeyEvent.ACTION_DOWN -> "按下 ${KeyEvent.keyCodeToString(keyCode)}"
        KeyEvent.ACTION_UP -> "松开 ${KeyEvent.keyCodeToString(keyCode)}"
        else -> "未知 ${KeyEvent.keyCodeToString(keyCode)}"
    }

    fun setOnPositiveClickListener(l: (View) -> Unit) {
        positiveListener = l
    }

    fun setOnNegativeClickListener(l: (View) -> Unit) {
        negativeListener = l
    }
}
