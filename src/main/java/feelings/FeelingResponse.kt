/*
 * Serializable form of a feeling. from copies the seven fields of a FeelingEntity in order,
 * keeping nulls.
 */
package feelings

import kotlinx.serialization.Serializable
import model.FeelingEntity

@Serializable
data class FeelingResponse(
    val id: Long?,
    val content: String?,
    val isFav: Int?,
    val title: String?,
    val time: Long?,
    val attachments: String?,
    val type: Int?,
) {
    companion object {
        fun from(e: FeelingEntity) = FeelingResponse(e.id, e.content, e.isFav, e.title, e.time, e.attachments, e.type)
    }
}
