/*
 * Mirrors a hardware keyboard onto an on-screen keyboard layout by marking the matching button
 * pressed while a key is held. handleKeyEvent maps each Android key code to one button id,
 * findView resolves that id inside rootView, and setKeyPressed turns the event's action into the
 * button's pressed state. The only shared state is viewCache, which fills lazily so each button is
 * searched for once and then reused. create inflates the layout without a parent, so the caller
 * must attach containerView somewhere before the buttons can be seen.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import java.util.HashMap

import me.raid.hardwarediagnose.R

/**
 * Every lookup is scoped to rootView, so the ids used below must all exist in the layout that
 * rootView was built from.
 */
class FullKeyboardView(private val rootView: View) : KeyEventHandler {

    /**
     * This stays null until the first findView call. After that it maps a resource id to the view
     * found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Callers get this as the view to display, and findView uses it as the root of every search.
     */
    override val containerView: View
        get() = rootView

    companion object {

        fun create(inflater: LayoutInflater): FullKeyboardView {
            // Passing null as the parent returns a detached view. Any layout params on the
            // layout's root element are not applied until it is added to a container.
            return FullKeyboardView(inflater.inflate(R.layout.layout_full_keyboard, null))
        }
    }

    /**
     * Each branch looks up the button for one key code. A code with no branch is ignored. If an id
     * is missing from the layout, findView returns null and the cast to Button throws. A held key
     * that auto-repeats sends more ACTION_DOWN events, which just set pressed to true again.
     */
    override fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            KeyEvent.KEYCODE_0 -> handleKey(event, findView(R.id.btn_0) as Button)
            KeyEvent.KEYCODE_1 -> handleKey(event, findView(R.id.btn_1) as Button)
            KeyEvent.KEYCODE_2 -> handleKey(event, findView(R.id.btn_2) as Button)
            KeyEvent.KEYCODE_3 -> handleKey(event, findView(R.id.btn_3) as Button)
            KeyEvent.KEYCODE_4 -> handleKey(event, findView(R.id.btn_4) as Button)
            KeyEvent.KEYCODE_5 -> handleKey(event, findView(R.id.btn_5) as Button)
            KeyEvent.KEYCODE_6 -> handleKey(event, findView(R.id.btn_6) as Button)
            KeyEvent.KEYCODE_7 -> handleKey(event, findView(R.id.btn_7) as Button)
            KeyEvent.KEYCODE_8 -> handleKey(event, findView(R.id.btn_8) as Button)
            KeyEvent.KEYCODE_9 -> handleKey(event, findView(R.id.btn_9) as Button)

            KeyEvent.KEYCODE_A -> handleKey(event, findView(R.id.btn_a) as Button)
            KeyEvent.KEYCODE_B -> handleKey(event, findView(R.id.btn_b) as Button)
            KeyEvent.KEYCODE_C -> handleKey(event, findView(R.id.btn_c) as Button)
            KeyEvent.KEYCODE_D -> handleKey(event, findView(R.id.btn_d) as Button)
            KeyEvent.KEYCODE_E -> handleKey(event, findView(R.id.btn_e) as Button)
            KeyEvent.KEYCODE_F -> handleKey(event, findView(R.id.btn_f) as Button)
            KeyEvent.KEYCODE_G -> handleKey(event, findView(R.id.btn_g) as Button)
            KeyEvent.KEYCODE_H -> handleKey(event, findView(R.id.btn_h) as Button)
            KeyEvent.KEYCODE_I -> handleKey(event, findView(R.id.btn_i) as Button)
            KeyEvent.KEYCODE_J -> handleKey(event, findView(R.id.btn_j) as Button)
            KeyEvent.KEYCODE_K -> handleKey(event, findView(R.id.btn_k) as Button)
            KeyEvent.KEYCODE_L -> handleKey(event, findView(R.id.btn_l) as Button)
            KeyEvent.KEYCODE_M -> handleKey(event, findView(R.id.btn_m) as Button)
            KeyEvent.KEYCODE_N -> handleKey(event, findView(R.id.btn_n) as Button)
            KeyEvent.KEYCODE_O -> handleKey(event, findView(R.id.btn_o) as Button)
            KeyEvent.KEYCODE_P -> handleKey(event, findView(R.id.btn_p) as Button)
            KeyEvent.KEYCODE_Q -> handleKey(event, findView(R.id.btn_q) as Button)
            KeyEvent.KEYCODE_R -> handleKey(event, findView(R.id.btn_r) as Button)
            KeyEvent.KEYCODE_S -> handleKey(event, findView(R.id.btn_s) as Button)
            KeyEvent.KEYCODE_T -> handleKey(event, findView(R.id.btn_t) as Button)
            KeyEvent.KEYCODE_U -> handleKey(event, findView(R.id.btn_u) as Button)
            KeyEvent.KEYCODE_V -> handleKey(event, findView(R.id.btn_v) as Button)
            KeyEvent.KEYCODE_W -> handleKey(event, findView(R.id.btn_w) as Button)
            KeyEvent.KEYCODE_X -> handleKey(event, findView(R.id.btn_x) as Button)
            KeyEvent.KEYCODE_Y -> handleKey(event, findView(R.id.btn_y) as Button)
            KeyEvent.KEYCODE_Z -> handleKey(event, findView(R.id.btn_z) as Button)

            // Left and right modifier keys map to separate buttons, so each side lights up on its
            // own.
            KeyEvent.KEYCODE_COMMA -> handleKey(event, findView(R.id.btn_comma) as Button)
            KeyEvent.KEYCODE_PERIOD -> handleKey(event, findView(R.id.btn_dot) as Button)
            KeyEvent.KEYCODE_ALT_LEFT -> handleKey(event, findView(R.id.btn_left_alt) as Button)
            KeyEvent.KEYCODE_ALT_RIGHT -> handleKey(event, findView(R.id.btn_right_alt) as Button)
            KeyEvent.KEYCODE_SHIFT_LEFT -> handleKey(event, findView(R.id.btn_left_shift) as Button)
            KeyEvent.KEYCODE_SHIFT_RIGHT -> handleKey(event, findView(R.id.btn_right_shift) as Button)
            KeyEvent.KEYCODE_TAB -> handleKey(event, findView(R.id.btn_tab) as Button)
            KeyEvent.KEYCODE_SPACE -> handleKey(event, findView(R.id.btn_space) as Button)
            KeyEvent.KEYCODE_ENTER -> handleKey(event, findView(R.id.btn_enter) as Button)
            KeyEvent.KEYCODE_DEL -> handleKey(event, findView(R.id.btn_backspace) as Button)

            KeyEvent.KEYCODE_MINUS -> handleKey(event, findView(R.id.btn_minus) as Button)
            KeyEvent.KEYCODE_EQUALS -> handleKey(event, findView(R.id.btn_equals) as Button)
            KeyEvent.KEYCODE_LEFT_BRACKET -> handleKey(event, findView(R.id.btn_left_bracket) as Button)
            KeyEvent.KEYCODE_RIGHT_BRACKET -> handleKey(event, findView(R.id.btn_right_bracket) as Button)
            KeyEvent.KEYCODE_BACKSLASH -> handleKey(event, findView(R.id.btn_backslash) as Button)
            KeyEvent.KEYCODE_SEMICOLON -> handleKey(event, findView(R.id.btn_semicolon) as Button)
            KeyEvent.KEYCODE_APOSTROPHE -> handleKey(event, findView(R.id.btn_quote) as Button)
            KeyEvent.KEYCODE_SLASH -> handleKey(event, findView(R.id.btn_slash) as Button)

            KeyEvent.KEYCODE_CTRL_LEFT -> handleKey(event, findView(R.id.btn_left_ctrl) as Button)
            KeyEvent.KEYCODE_CTRL_RIGHT -> handleKey(event, findView(R.id.btn_right_ctrl) as Button)
            KeyEvent.KEYCODE_CAPS_LOCK -> handleKey(event, findView(R.id.btn_caps) as Button)
            KeyEvent.KEYCODE_META_LEFT -> handleKey(event, findView(R.id.btn_left_meta) as Button)
            KeyEvent.KEYCODE_META_RIGHT -> handleKey(event, findView(R.id.btn_right_meta) as Button)

            // Numpad digits have their own key codes, separate from the top-row digits, so they
            // light separate buttons. KEYCODE_NUMPAD_ENTER below is likewise distinct from
            // KEYCODE_ENTER.
            KeyEvent.KEYCODE_NUMPAD_0 -> handleKey(event, findView(R.id.btn_numpad_0) as Button)
            KeyEvent.KEYCODE_NUMPAD_1 -> handleKey(event, findView(R.id.btn_numpad_1) as Button)
            KeyEvent.KEYCODE_NUMPAD_2 -> handleKey(event, findView(R.id.btn_numpad_2) as Button)
            KeyEvent.KEYCODE_NUMPAD_3 -> handleKey(event, findView(R.id.btn_numpad_3) as Button)
            KeyEvent.KEYCODE_NUMPAD_4 -> handleKey(event, findView(R.id.btn_numpad_4) as Button)
            KeyEvent.KEYCODE_NUMPAD_5 -> handleKey(event, findView(R.id.btn_numpad_5) as Button)
            KeyEvent.KEYCODE_NUMPAD_6 -> handleKey(event, findView(R.id.btn_numpad_6) as Button)
            KeyEvent.KEYCODE_NUMPAD_7 -> handleKey(event, findView(R.id.btn_numpad_7) as Button)
            KeyEvent.KEYCODE_NUMPAD_8 -> handleKey(event, findView(R.id.btn_numpad_8) as Button)
            KeyEvent.KEYCODE_NUMPAD_9 -> handleKey(event, findView(R.id.btn_numpad_9) as Button)

            KeyEvent.KEYCODE_NUMPAD_DIVIDE -> handleKey(event, findView(R.id.btn_numpad_divide) as Button)
            KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> handleKey(event, findView(R.id.btn_numpad_multiply) as Button)
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> handleKey(event, findView(R.id.btn_numpad_minus) as Button)
            KeyEvent.KEYCODE_NUMPAD_ADD -> handleKey(event, findView(R.id.btn_numpad_plus) as Button)
            KeyEvent.KEYCODE_NUMPAD_DOT -> handleKey(event, findView(R.id.btn_numpad_dot) as Button)
            KeyEvent.KEYCODE_NUM -> handleKey(event, findView(R.id.btn_num_lock) as Button)

            KeyEvent.KEYCODE_ESCAPE -> handleKey(event, findView(R.id.btn_esc) as Button)
            KeyEvent.KEYCODE_NUMPAD_ENTER -> handleKey(event, findView(R.id.btn_numpad_enter) as Button)
            KeyEvent.KEYCODE_APP_SWITCH -> handleKey(event, findView(R.id.btn_app) as Button)
        }
    }

    /**
     * This only forwards to setKeyPressed.
     */
    private fun handleKey(event: KeyEvent, button: Button) {
        setKeyPressed(event, button)
    }

    /**
     * Down presses the button and up releases it. For example, pressing A sets btn_a pressed, and
     * releasing A clears it. Any other action, such as ACTION_MULTIPLE, changes nothing. If an up
     * event never arrives, the button stays pressed until the next up for that key.
     */
    private fun setKeyPressed(event: KeyEvent, button: Button) {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> button.isPressed = true
            KeyEvent.ACTION_UP -> button.isPressed = false
        }
    }

    /**
     * 查找并缓存view
     */
    fun findView(id: Int): View? {
        // The map is created on first use, so an instance that never handles a key allocates
        // nothing.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null here means either the id has not been looked up yet or an earlier lookup found
        // nothing.
        var view: View? = viewCache!![id]
        if (view == null) {
            // The qualified this refers to the keyboard instance, so the search runs over
            // rootView's subtree only.
            view = this@FullKeyboardView.containerView.findViewById<View>(id)
            // A null result is stored as well. Because the check above treats null as a miss, an
            // absent id is searched for again on every call.
            viewCache!![id] = view
        }
        return view
    }
}
