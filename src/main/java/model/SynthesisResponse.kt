/*
 * Serializable shape of one synthesis as sent over HTTP.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class SynthesisResponse(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val categoryId: Long?,
    val order: Int?,
)
