package tasks

import android.content.Context
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat
import util.queryProvider

class TaskApi(val context: Context) {
    /** All tasks, or the task [id] when given. */
    fun getTasks(id: Long?): Result<List<TaskResponse>> =
        context.queryProvider("tasks", mapOf("id" to id)) { rows ->
            TaskResponse.from(
                TaskEntity(
                    id = rows.getLongCompat("_ID"),
                    gid = rows.getLongCompat("_GID"),
                    name = rows.getStringCompat("name"),
                    notes = rows.getStringCompat("notes"),
                    status = rows.getIntCompat("status"),
                    startTime = rows.getLongCompat("startTime"),
                    deadline = rows.getLongCompat("deadline"),
                    remindTime = rows.getLongCompat("remindTime"),
                    frequency = rows.getIntCompat("frequency"),
                    exp = rows.getIntCompat("exp"),
                    skillIds = rows.getStringCompat("skillIds"),
                    coin = rows.getLongCompat("coin"),
                    coinVariable = rows.getLongCompat("coinVariable"),
                    itemId = rows.getLongCompat("itemId"),
                    itemCount = rows.getIntCompat("itemCount"),
                    words = rows.getStringCompat("words"),
                    categoryId = rows.getLongCompat("categoryId"),
                    endTime = rows.getLongCompat("endTime"),
                    items = rows.getStringCompat("items"),
                    subTasks = rows.getStringCompat("subTasks")
                )
            )
        }
}
