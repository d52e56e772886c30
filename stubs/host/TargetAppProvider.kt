// Stand-in for the target app's content provider: an in-memory SQLite table per path that the
// server queries.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class TargetAppProvider : ContentProvider() {
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for ((table, columns) in TABLES) {
            db.execSQL("CREATE TABLE $table (_ID INTEGER PRIMARY KEY, ${columns.split(" ").joinToString { "\"$it\"" }})")
        }
        return true
    }

    private fun errorRow(code: Int, message: String) =
        MatrixCursor(arrayOf("error_code", "error_message")).apply { addRow(arrayOf<Any>(code, message)) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val table = uri.pathSegments.firstOrNull()?.takeIf { it in TABLES } ?: return errorRow(404, "unknown path ${uri.path}")
        val offset = uri.getQueryParameter("offset")?.toLong() ?: 0
        if (offset < 0) return errorRow(400, "offset must not be negative")
        val where = mutableListOf<String>()
        val values = mutableListOf<String>()
        val ids = uri.getQueryParameters("id")
        if (ids.isNotEmpty()) {
            where += "_ID IN (${ids.joinToString { "?" }})"
            values += ids
        }
        for ((param, condition) in FILTERS) {
            uri.getQueryParameter(param)?.let { where += condition; values += it }
        }
        val sql = "SELECT * FROM $table" + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
            " ORDER BY _ID LIMIT ? OFFSET ?"
        return db.rawQuery(sql, (values + (uri.getQueryParameter("limit") ?: "-1") + offset.toString()).toTypedArray())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val keys = values!!.keySet().toList()
        db.execSQL(
            "INSERT INTO ${uri.pathSegments[0]} (${keys.joinToString { "\"$it\"" }}) VALUES (${keys.joinToString { "?" }})",
            keys.map { values.get(it) }.toTypedArray()
        )
        return ContentUris.withAppendedId(uri, db.compileStatement("SELECT last_insert_rowid()").simpleQueryForLong())
    }

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "net.sarasarasa.lifeup.provider.api"

        private const val TASK_COLUMNS = "_GID name notes status startTime deadline remindTime frequency exp skillIds " +
            "coin coinVariable itemId itemCount words categoryId endTime items subTasks"

        val TABLES = mapOf(
            "items" to "name desc icon categoryId stockNumber ownNumber price order disablePurchase maxPurchaseNumber",
            "tasks_categories" to "name isAsc sort filter order status type",
            "achievement_categories" to "name desc icon isAsc sort filter order type",
            "items_categories" to "name isAsc sort order",
            "skills" to "name desc icon order color exp level until_next_level_exp current_level_exp type",
            "achievements" to "name desc icon categoryId order",
            "feelings" to "content isFav title time attachments type",
            "synthesis" to "name desc icon categoryId order",
            "synthesis_recipes" to "synthesisId inputs outputs",
            "pomodoro_records" to "startTime endTime duration reward",
            "tasks" to TASK_COLUMNS,
            "history" to TASK_COLUMNS,
        )

        private val FILTERS = mapOf(
            "categoryId" to "categoryId = CAST(? AS INTEGER)",
            "gid" to "_GID = CAST(? AS INTEGER)",
            "time_range_start" to "startTime >= CAST(? AS INTEGER)",
            "time_range_end" to "endTime <= CAST(? AS INTEGER)",
        )
    }
}
