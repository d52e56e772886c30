/*
 * Plain row holder for an item category, with every field nullable.
 */
package model

data class ItemCategoryEntity(
    val id: Long?,
    val name: String?,
    val isAsc: Int?,
    val sort: String?,
    val order: Int?,
    val status: Int?,
)
