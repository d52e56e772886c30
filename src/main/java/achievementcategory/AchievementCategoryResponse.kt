/*
 * Converts an achievement category entity into the serializable response the HTTP layer sends. All
 * nine fields are copied one to one, and because every field is nullable, absent values stay null
 * in the JSON.
 */
package achievementcategory

import achievements.AchievementCategoryEntity
import kotlinx.serialization.Serializable

@Serializable
data class AchievementCategoryResponse(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val isAsc: Int?,
    val sort: String?,
    val filter: String?,
    val order: Int?,
    val type: Int?,
) {
    companion object {
        fun from(e: AchievementCategoryEntity) =
            AchievementCategoryResponse(e.id, e.name, e.desc, e.icon, e.isAsc, e.sort, e.filter, e.order, e.type)
    }
}
