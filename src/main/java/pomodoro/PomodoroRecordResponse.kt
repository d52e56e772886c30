/*
 * Serializable pomodoro record. duration and reward are non-null, and the tests expect 0 and 0.0
 * when a row has no value for them.
 */
package pomodoro

import kotlinx.serialization.Serializable

@Serializable
data class PomodoroRecordResponse(
    val id: Long?,
    val startTime: Long?,
    val endTime: Long?,
    val duration: Long,
    val reward: Double,
)
