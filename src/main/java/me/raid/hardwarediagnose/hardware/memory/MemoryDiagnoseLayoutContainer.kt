/*
 * A status-only row fixed to project 6; its events must match.
 */
package me.raid.hardwarediagnose.hardware.memory

import android.view.View
import me.raid.hardwarediagnose.hardware.StatusDiagnoseItem

class MemoryDiagnoseLayoutContainer(view: View) : StatusDiagnoseItem(view, 6)
