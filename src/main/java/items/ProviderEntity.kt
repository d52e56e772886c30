/*
 * One wide row type shared by item and skill reads, with every field defaulting to null so each
 * reader fills only its own columns. fromItemRow fills the item fields from named cursor columns.
 * ItemResponse and SkillResponse then pick the fields that apply to them.
 */
package items

import android.database.Cursor
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat

/** A provider row, read either as an item (the first twelve values) or as a skill. */
data class ProviderEntity(
    val id: Long? = null,
    val name: String? = null,
    val desc: String? = null,
    val icon: String? = null,
    val categoryId: Long? = null,
    val stockNumber: Int? = null,
    val ownNumber: Int? = null,
    val price: Long? = null,
    val order: Int? = null,
    val disablePurchase: Int? = null,
    val maxPurchaseNumber: Int? = null,
    val status: Int? = null,
    val iconName: String? = null,
    val colorInt: Int? = null,
    val exp: Int? = null,
    val level: Int? = null,
    val untilNextLevelExp: Int? = null,
    val currentLevelExp: Int? = null,
    val type: Int? = null,
) {
    /**
     * In fromItemRow, the trailing positional 1 lands on the twelfth parameter, status, so every
     * item read this way has status 1 whatever the row holds. The skill fields stay null.
     */
    companion object {
        /** Reads the current row of an items cursor as an item. */
        fun fromItemRow(rows: Cursor) = ProviderEntity(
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
            1
        )
    }
}
