/*
 * Turns each progress state into the Chinese status label and colour a row shows; the when covers
 * every subclass of the sealed state, so no else branch is needed.
 */
package me.raid.hardwarediagnose.hardware

import android.graphics.Color
import me.raid.hardwarediagnose.hardware.HardwareDiagnose.Progress.ProgressState

/**
 * The status text of a row and its colour.
 */
object StatusMapper {
    fun map(state: ProgressState): Pair<String, Int> = when (state) {
        is ProgressState.ItemResultPending -> "未测试" to Color.GRAY
        is ProgressState.Running -> "测试中" to Color.BLUE
        is ProgressState.PassedState -> "通过" to Color.GREEN
        is ProgressState.FailedState -> "失败" to Color.RED
        is ProgressState.ErrorState -> "错误: ${state.error.message}" to Color.RED
    }
}
