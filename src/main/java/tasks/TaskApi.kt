/*
 * Queries the provider's tasks path, sending id only when it is non-null, and maps each row
 * through TaskEntity to TaskResponse.
 */
package tasks

import android.content.Context
import util.queryProvider

class TaskApi(val context: Context) {
    /** All tasks, or the task [id] when given. */
    fun getTasks(id: Long?): Result<List<TaskResponse>> =
        context.queryProvider("tasks", mapOf("id" to id)) { rows ->
            TaskResponse.from(TaskEntity.from(rows))
        }
}
