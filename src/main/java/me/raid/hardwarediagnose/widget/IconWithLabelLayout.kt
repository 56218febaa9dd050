package me.raid.hardwarediagnose.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import me.raid.hardwarediagnose.R

/**
 * A tile (layout item_icon_label): an icon above a label, inside a clickable container.
 */
class IconWithLabelLayout(val containerView: View?) {

    /**
     * A null container or a missing child view makes these setters do nothing, without throwing.
     */
    fun setLabel(label: String) {
        containerView?.findViewById<TextView>(R.id.label)?.text = label
    }

    fun setIcon(icon: Drawable) {
        containerView?.findViewById<ImageView>(R.id.icon)?.setImageDrawable(icon)
    }
}
