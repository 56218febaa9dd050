/*
 * Mirrors physical key presses onto the buttons of an inflated keypad layout, so each key's
 * on-screen button looks pressed while the key is held. handleKeyEvent maps each supported key
 * code to one button id and passes the event on. The button's pressed state then follows the
 * event: down sets it and up clears it. Factory.create inflates the layout and returns a router
 * whose root view is not null.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import me.raid.hardwarediagnose.R

/**
 * rootView may be null, but every mapped key dereferences it with !!, so a router built with null
 * throws on the first supported key.
 */
class KeyboardKeyRouter(private val rootView: View?) : KeyEventHandler {

    /**
     * Exposes the same inflated view that the router looks buttons up in.
     */
    override val containerView: View? = rootView

    override fun handleKeyEvent(event: KeyEvent) {
        // Key codes not listed, such as the main-row digits, are ignored. For example, F1 down
        // marks btn_qty pressed, and F1 up clears it.
        when (event.keyCode) {
            KeyEvent.KEYCODE_NUMPAD_9 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_9))
            KeyEvent.KEYCODE_NUMPAD_8 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_8))
            KeyEvent.KEYCODE_NUMPAD_7 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_7))
            KeyEvent.KEYCODE_NUMPAD_6 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_6))
            KeyEvent.KEYCODE_NUMPAD_5 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_5))
            KeyEvent.KEYCODE_NUMPAD_4 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_4))
            KeyEvent.KEYCODE_NUMPAD_3 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_3))
            KeyEvent.KEYCODE_NUMPAD_2 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_2))
            KeyEvent.KEYCODE_NUMPAD_1 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_1))
            KeyEvent.KEYCODE_NUMPAD_0 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_0))
            KeyEvent.KEYCODE_F1 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_qty))
            KeyEvent.KEYCODE_F2 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_price))
            KeyEvent.KEYCODE_DEL -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_delete))
            KeyEvent.KEYCODE_NUMPAD_DOT -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_dot))
            KeyEvent.KEYCODE_NUMPAD_ENTER -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_enter))
            KeyEvent.KEYCODE_ESCAPE -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_back))
            KeyEvent.KEYCODE_F8 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_wechat))
            KeyEvent.KEYCODE_F7 -> dispatchKey(event, rootView!!.findViewById<Button>(R.id.btn_alipay))
        }
    }

    /**
     * Forwards to setButtonPressed and does nothing else.
     */
    private fun dispatchKey(keyEvent: KeyEvent, button: Button) {
        setButtonPressed(keyEvent, button)
    }

    private fun setButtonPressed(keyEvent: KeyEvent, button: Button) {
        // Other actions, such as ACTION_MULTIPLE, leave the state unchanged. A repeated
        // ACTION_DOWN while a key is held just sets true again.
        when (keyEvent.action) {
            KeyEvent.ACTION_DOWN -> button.isPressed = true
            KeyEvent.ACTION_UP -> button.isPressed = false
        }
    }

    companion object Factory {
        fun create(inflater: LayoutInflater): KeyboardKeyRouter {
            // With a null parent, the layout params declared on the layout's root are not applied.
            val view = inflater.inflate(R.layout.layout_keyboard_a7, null)
            return KeyboardKeyRouter(view)
        }
    }
}
