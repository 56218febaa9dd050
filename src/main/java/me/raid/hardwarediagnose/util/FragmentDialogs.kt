package me.raid.hardwarediagnose.util

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewGroup

object FragmentDialogs {
    fun showAsDialog(activity: FragmentActivity, fragment: Fragment, tag: String) {
        // The callbacks are registered before the transaction so the fragment's view creation is
        // already observed.
        DialogFragmentCallbacks(activity).let {
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(it, false)
        }
        activity.supportFragmentManager.beginTransaction()
                .add(fragment, tag)
                .commit()
    }

    class DialogFragmentCallbacks(
            private val activity: FragmentActivity
    ) : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, view: View, savedInstanceState: Bundle?) {
            Dialog(activity, android.R.style.Theme_Light_NoTitleBar)
                    .apply {
                        // The fragment must already have a view here, since its view is used as the
                        // dialog content filling the whole window.
                        setContentView(fragment.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        show()
                        // Dismissing the dialog removes the fragment again, so a later call can
                        // add one under the same tag.
                        setOnDismissListener {
                            activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
                        }
                    }
            // one-shot: only the first created fragment view is shown as a dialog
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        }
    }
}
