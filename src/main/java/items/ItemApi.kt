/*
 * Queries the provider's items path and turns each row into an ItemResponse via ProviderEntity; a
 * null listId leaves off the categoryId filter.
 */
package items

import android.content.Context
import util.queryProvider

class ItemApi(val context: Context) {
    /** All items, or those of the list [listId] when given. */
    fun getItems(listId: Long?): Result<List<ItemResponse>> =
        context.queryProvider("items", mapOf("categoryId" to listId)) { rows ->
            ItemResponse.from(ProviderEntity.fromItemRow(rows))
        }
}
