/*
 * Serializable form of an item category. from copies the six fields of an ItemCategoryEntity one
 * to one.
 */
package itemcategory

import kotlinx.serialization.Serializable
import model.ItemCategoryEntity

@Serializable
data class ItemCategoryResponse(
    val id: Long?,
    val name: String?,
    val isAsc: Int?,
    val sort: String?,
    val order: Int?,
    val status: Int?,
) {
    companion object {
        fun from(e: ItemCategoryEntity) = ItemCategoryResponse(e.id, e.name, e.isAsc, e.sort, e.order, e.status)
    }
}
