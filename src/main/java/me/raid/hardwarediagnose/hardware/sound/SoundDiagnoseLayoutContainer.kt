/*
 * A status-only row fixed to project 8; its events must match.
 */
package me.raid.hardwarediagnose.hardware.sound

import android.view.View
import me.raid.hardwarediagnose.hardware.StatusDiagnoseItem

class SoundDiagnoseLayoutContainer(view: View) : StatusDiagnoseItem(view, 8)
