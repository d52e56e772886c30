/*
 * Plain row holder for a task category, with every field nullable.
 */
package tasks

data class TaskCategoryEntity(
    val id: Long?,
    val name: String?,
    val isAsc: Int?,
    val sort: String?,
    val filter: String?,
    val order: Int?,
    val status: Int?,
    val type: Int?,
)
