/*
 * A labelled input row that checks typed text against an expected value. Construction inflates the
 * layout, applies the lc_ attributes and then attaches a text watcher to the centre field.
 * setExpected supplies the target and a listener, and each later edit may update the result line
 * below and notify that listener. The right-hand read view serves as an optional button, and
 * clearInputs empties the field and hides the result.
 */
package me.raid.hardwarediagnose.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import me.raid.hardwarediagnose.R

class LayoutLeftTextCenterEditRightButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Resolved on first access, which works only after initViews has inflated the layout in init.
     */
    private val centerContentLazy = lazy {
        findViewById<EditText>(R.id.layout_left_text_center_edit_right_button_et_content)
    }
    private val resultViewLazy = lazy {
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result)
    }

    val centerContentView: EditText
        get() = centerContentLazy.value
    val resultView: View
        get() = resultViewLazy.value
    private var resultListener: ResultListener? = null
    /**
     * An empty or blank value turns checking off, because the watcher returns before it compares
     * anything.
     */
    private var expectedText = ""

    init {
        initViews(attrs)
        installTextWatcher()
    }

    private fun installTextWatcher() {
        findViewById<EditText>(R.id.layout_left_text_center_edit_right_button_et_content).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()?.trim()
                val expected = expectedText.trim()
                if (TextUtils.isEmpty(expected)) return
                // Both sides are trimmed, and no verdict appears until their lengths match: with
                // expected "1234", typing "12" does nothing, "1235" shows red and "1234" shows
                // green.
                if (text == null || text.length != expected.length) {
                    return
                }
                if (text == expected) {
                    findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result).setTextColor(Color.GREEN)
                    setBottomResult("正确")
                } else {
                    findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result).setTextColor(Color.RED)
                    setBottomResult("错误")
                }
                // The listener gets the typed text first and the expected text second, after every
                // comparison of matching length, whether correct or not.
                resultListener?.onResult(text, expected)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.i("onTextChanged", s.toString())
            }
        })
    }

    /**
     * Only stores the values: the current text is not rechecked, so the first verdict comes with
     * the next edit.
     */
    fun setExpected(expected: String, listener: ResultListener?) {
        this.resultListener = listener
        this.expectedText = expected
    }

    fun setLeftLabel(string: String?) {
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_label)
                .text = string
    }

    /**
     * Setting the text runs the watcher, so a value of the expected length is judged at once;
     * selecting all lets the next keystroke replace it.
     */
    fun setCenterContent(text: String) {
        findViewById<EditText>(R.id.layout_left_text_center_edit_right_button_et_content)
                .setText(text)
        findViewById<EditText>(R.id.layout_left_text_center_edit_right_button_et_content)
                .selectAll()
    }

    /**
     * Makes the read view visible even if lc_enableRead hid it.
     */
    fun setRightButtonText(string: String?) {
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_read)
                .visibility = View.VISIBLE
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_read)
                .text = string
    }

    /**
     * The click handler is attached only if the read view is visible at this moment; when it is
     * hidden, call setRightButtonText first or the handler is dropped.
     */
    fun setRightButtonClickListener(listener: (View) -> Unit) {
        if (findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_read).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_read)
                    .setOnClickListener { listener(it) }
        }
    }

    /**
     * The emptied text still passes through the watcher, but with a non-blank expected value the
     * lengths differ, so no verdict appears before the result is hidden.
     */
    fun clearInputs() {
        findViewById<EditText>(R.id.layout_left_text_center_edit_right_button_et_content)
                .setText(R.string.empty)
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result)
                .visibility = View.GONE
    }

    fun setBottomResult(string: String?) {
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result)
                .visibility = View.VISIBLE
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result)
                .text = string
    }


    /**
     * setRightButtonText makes the read view visible, so the lc_enableRead check that follows
     * decides its final visibility; both booleans default to true.
     */
    private fun initViews(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.layout_left_text_center_edit_right_button, this)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.LayoutContainer)
        setLeftLabel(ta.getString(R.styleable.LayoutContainer_lc_leftText))
        setRightButtonText(ta.getString(R.styleable.LayoutContainer_lc_rightText))
        val showRead = ta.getBoolean(R.styleable.LayoutContainer_lc_enableRead, true)
        val showResult=ta.getBoolean(R.styleable.LayoutContainer_lc_resultVisible, true)
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_read)
                .visibility = if (showRead) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.layout_left_text_center_edit_right_button_tv_result).visibility = if (!showResult) View.GONE else View.VISIBLE
    }

    interface ResultListener {
        fun onResult(output: String, input: String)
    }

}
