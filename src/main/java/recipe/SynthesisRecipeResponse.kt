/*
 * Serializable synthesis recipe, with inputs and outputs kept as raw strings.
 */
package recipe

import kotlinx.serialization.Serializable

@Serializable
data class SynthesisRecipeResponse(
    val id: Long?,
    val synthesisId: Long?,
    val inputs: String?,
    val outputs: String?,
)
