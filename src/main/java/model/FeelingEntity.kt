/*
 * Plain row holder for a feeling, with every field nullable.
 */
package model

data class FeelingEntity(
    val id: Long?,
    val content: String?,
    val isFav: Int?,
    val title: String?,
    val time: Long?,
    val attachments: String?,
    val type: Int?,
)
