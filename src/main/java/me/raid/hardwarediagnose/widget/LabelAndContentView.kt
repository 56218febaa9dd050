/*
 * A TextInputLayout subclass whose label and content live in an inflated child layout. The label
 * reads and writes the hint of the inner input_layout, and the content reads and writes the text
 * of the inner tv_content field. The XML attributes lc_label and lc_content set both at
 * construction, and getEditText returns the inner field.
 */
package me.raid.hardwarediagnose.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText
import me.raid.hardwarediagnose.R

class LabelAndContentView : TextInputLayout {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Inflation has to come first, because the label and content setters below look up the
        // inflated children by id.
        inflate(context, R.layout.view_label_and_content, this)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.LabelAndContentView)
        label = ta.getString(R.styleable.LabelAndContentView_lc_label)
        content = ta.getString(R.styleable.LabelAndContentView_lc_content)
        ta.recycle()
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    var label: CharSequence?
        get() = findViewById<TextInputLayout>(R.id.input_layout).hint
        set(value) {
            findViewById<TextInputLayout>(R.id.input_layout).hint = value
        }


    var content: CharSequence?
        get() = findViewById<TextInputEditText>(R.id.tv_content).text
        set(value) {
            findViewById<TextInputEditText>(R.id.tv_content).setText(value)
        }

    fun setContent(text: String?) {
        content = text
    }

    override fun getEditText(): EditText? {
        return findViewById<TextInputEditText>(R.id.tv_content)
    }
}
