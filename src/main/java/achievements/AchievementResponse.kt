/*
 * Serializable shape of one achievement as sent over HTTP.
 */
package achievements

import kotlinx.serialization.Serializable

@Serializable
data class AchievementResponse(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val categoryId: Long?,
    val order: Int?,
)
