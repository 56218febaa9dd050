package me.raid.hardwarediagnose.hardware;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import kotlinx.android.extensions.LayoutContainer;

/**
 * One row of the device test: its check box, its title, and the progress of its item.
 */
public interface DiagnoseItem extends LayoutContainer {
    CheckBox getCheckBox();

    TextView getTextView();

    /** The row itself; containerView is the same view. */
    View getView();

    /**
     * Shows the progress of this row's item only. The shown implementations throw for any other
     * project.
     */
    void showProgress(HardwareDiagnose.Progress progress);

    /** Clears what showProgress showed. */
    void reset();

    /**
     * These defaults go through the getters, so implementations supply only the views.
     */
    default boolean isChecked() {
        return getCheckBox().isChecked();
    }

    default void setChecked(boolean checked) {
        getCheckBox().setChecked(checked);
    }

    default void setText(String text) {
        getTextView().setText(text);
    }

    default void setOnClickListener(View.OnClickListener listener) {
        getView().setOnClickListener(listener);
    }
}
