package items

import android.content.Context
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat
import util.queryProvider

class ItemApi(val context: Context) {
    /** All items, or those of the list [listId] when given. */
    fun getItems(listId: Long?): Result<List<ItemResponse>> =
        context.queryProvider("items", mapOf("categoryId" to listId)) { rows ->
            ItemResponse.from(
                ProviderEntity(
                    id = rows.getLongCompat("_ID"),
                    name = rows.getStringCompat("name"),
                    desc = rows.getStringCompat("desc"),
                    icon = rows.getStringCompat("icon"),
                    categoryId = rows.getLongCompat("categoryId"),
                    stockNumber = rows.getIntCompat("stockNumber"),
                    ownNumber = rows.getIntCompat("ownNumber"),
                    price = rows.getLongCompat("price"),
                    order = rows.getIntCompat("order"),
                    disablePurchase = rows.getIntCompat("disablePurchase"),
                    maxPurchaseNumber = rows.getIntCompat("maxPurchaseNumber"),
                )
            )
        }
}
