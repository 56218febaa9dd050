/*
 * The same label-and-content wrapper, built over the view_label_and_editable layout. The label
 * maps to the inner input_layout's hint and the content to the inner tv_content text, both set
 * from lc_label and lc_content. getEditText returns that inner field rather than a direct child.
 */
package me.raid.hardwarediagnose.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText
import me.raid.hardwarediagnose.R

class LabelAndEditableView : TextInputLayout {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The children must exist before the attributes are applied, since the property setters
        // find them by id.
        inflate(context, R.layout.view_label_and_editable, this)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.LabelAndEditableView)
        label = ta.getString(R.styleable.LabelAndEditableView_lc_label)
        content = ta.getString(R.styleable.LabelAndEditableView_lc_content)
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

    override fun getEditText(): EditText? {
        return findViewById<TextInputEditText>(R.id.tv_content)
    }
}
