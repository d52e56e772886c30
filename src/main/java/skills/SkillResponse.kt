/*
 * Serializable skill, built from a ProviderEntity.
 */
package skills

import items.ProviderEntity
import kotlinx.serialization.Serializable

@Serializable
data class SkillResponse(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val order: Int?,
    val color: Int?,
    val exp: Int?,
    val level: Int?,
    val untilNextLevelExp: Int?,
    val currentLevelExp: Int?,
    val type: Int?,
) {
    companion object {
        /**
         * The JSON icon comes from iconName and color from colorInt, not from the entity's icon
         * field; the arguments are positional.
         */
        fun from(e: ProviderEntity) = SkillResponse(
            e.id, e.name, e.desc, e.iconName, e.order, e.colorInt, e.exp, e.level, e.untilNextLevelExp,
            e.currentLevelExp, e.type
        )
    }
}
