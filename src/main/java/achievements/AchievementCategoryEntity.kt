/*
 * Plain holder for an achievement category row, with every field nullable.
 */
package achievements

data class AchievementCategoryEntity(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val isAsc: Int?,
    val sort: String?,
    val filter: String?,
    val order: Int?,
    val type: Int?,
)
