/*
 * Serializable task sent over HTTP, a field-for-field copy of TaskEntity.
 */
package tasks

import kotlinx.serialization.Serializable

@Serializable
data class TaskResponse(
    val id: Long?,
    val gid: Long?,
    val name: String?,
    val notes: String?,
    val status: Int?,
    val startTime: Long?,
    val deadline: Long?,
    val remindTime: Long?,
    val frequency: Int?,
    val exp: Int?,
    val skillIds: String?,
    val coin: Long?,
    val coinVariable: Long?,
    val itemId: Long?,
    val itemCount: Int?,
    val words: String?,
    val categoryId: Long?,
    val endTime: Long?,
    val items: String?,
    val subTasks: String?,
) {
    companion object {
        /**
         * All twenty arguments are positional, and many neighbours share a type, such as
         * startTime, deadline and remindTime. Reordering either constructor would swap values
         * without a compile error.
         */
        fun from(e: TaskEntity) = TaskResponse(
            e.id, e.gid, e.name, e.notes, e.status, e.startTime, e.deadline, e.remindTime, e.frequency, e.exp,
            e.skillIds, e.coin, e.coinVariable, e.itemId, e.itemCount, e.words, e.categoryId, e.endTime, e.items,
            e.subTasks
        )
    }
}
