/*
 * Serializable task category. from copies all eight TaskCategoryEntity fields in constructor
 * order, nulls included.
 */
package taskcategory

import kotlinx.serialization.Serializable
import tasks.TaskCategoryEntity

@Serializable
data class TaskCategoryResponse(
    val id: Long?,
    val name: String?,
    val isAsc: Int?,
    val sort: String?,
    val filter: String?,
    val order: Int?,
    val status: Int?,
    val type: Int?,
) {
    companion object {
        fun from(e: TaskCategoryEntity) =
            TaskCategoryResponse(e.id, e.name, e.isAsc, e.sort, e.filter, e.order, e.status, e.type)
    }
}
