/*
 * A status-only row fixed to project 7; its events must match.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo

import android.view.View
import me.raid.hardwarediagnose.hardware.StatusDiagnoseItem

class DeviceInfoDiagnoseLayoutContainer(view: View) : StatusDiagnoseItem(view, 7)
