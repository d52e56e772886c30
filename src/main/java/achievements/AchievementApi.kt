/*
 * Reads achievements from the target app's provider through queryProvider and maps each cursor row
 * to an AchievementResponse.
 */
package achievements

import android.content.Context
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat
import util.queryProvider

/**
 * When id is null the categoryId parameter is left off the query, so every achievement comes back;
 * a missing or NULL column gives a null field rather than an error.
 */
class AchievementApi(val context: Context) {
    /** All achievements, or those of the category [id] when given. */
    fun getAchievements(id: Long?): Result<List<AchievementResponse>> =
        context.queryProvider("achievements", mapOf("categoryId" to id)) { rows ->
            AchievementResponse(
                rows.getLongCompat("_ID"), rows.getStringCompat("name"), rows.getStringCompat("desc"),
                rows.getStringCompat("icon"), rows.getLongCompat("categoryId"), rows.getIntCompat("order")
            )
        }
}
