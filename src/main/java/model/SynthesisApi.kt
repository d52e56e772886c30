/*
 * Reads syntheses and synthesis recipes from the provider's synthesis and synthesis_recipes paths,
 * mapping cursor columns by name.
 */
package model

import android.content.Context
import recipe.SynthesisRecipeResponse
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat
import util.queryProvider

/**
 * Both queries send id only when it is non-null. A recipe's inputs and outputs are returned as the
 * raw strings the provider stores, for example "[1]" in the tests.
 */
class SynthesisApi(val context: Context) {
    /** All syntheses, or the synthesis [id] when given. */
    fun getSynthesis(id: Long?): Result<List<SynthesisResponse>> =
        context.queryProvider("synthesis", mapOf("id" to id)) { rows ->
            SynthesisResponse(
                rows.getLongCompat("_ID"), rows.getStringCompat("name"), rows.getStringCompat("desc"),
                rows.getStringCompat("icon"), rows.getLongCompat("categoryId"), rows.getIntCompat("order")
            )
        }

    /** All synthesis recipes, or the recipe [id] when given. */
    fun getSynthesisRecipes(id: Long?): Result<List<SynthesisRecipeResponse>> =
        context.queryProvider("synthesis_recipes", mapOf("id" to id)) { rows ->
            SynthesisRecipeResponse(
                rows.getLongCompat("_ID"), rows.getLongCompat("synthesisId"), rows.getStringCompat("inputs"),
                rows.getStringCompat("outputs")
            )
        }
}
