/*
 * Row holder for a task or history entry, read column by column from a provider cursor. from reads
 * each field by column name with the null-tolerant cursor helpers, so an absent or NULL column
 * gives null instead of throwing or reading 0. TaskResponse.from then copies the result field by
 * field.
 */
package tasks

import android.database.Cursor
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat

data class TaskEntity(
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
    /**
     * Column names differ from field names only for the ids: _ID becomes id and _GID becomes gid.
     * A row inserted with _ID 2 and name Read but no _GID or coin gives gid null and coin null.
     */
    companion object {
        /** Reads the current row of a tasks or history cursor. */
        fun from(rows: Cursor) = TaskEntity(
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
    }
}
