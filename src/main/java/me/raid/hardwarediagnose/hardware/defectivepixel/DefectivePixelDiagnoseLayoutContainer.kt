/*
 * A status-only row fixed to project 10, the defective pixel test.
 */
package me.raid.hardwarediagnose.hardware.defectivepixel

import android.view.View
import me.raid.hardwarediagnose.hardware.StatusDiagnoseItem

class DefectivePixelDiagnoseLayoutContainer(view: View) : StatusDiagnoseItem(view, 10)
