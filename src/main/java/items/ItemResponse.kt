/*
 * Serializable form of an item, built from a ProviderEntity.
 */
package items

import kotlinx.serialization.Serializable

@Serializable
data class ItemResponse(
    val id: Long?,
    val name: String?,
    val desc: String?,
    val icon: String?,
    val categoryId: Long?,
    val stockNumber: Int?,
    val ownNumber: Int?,
    val price: Long?,
    val order: Int?,
    val disablePurchase: Int?,
    val maxPurchaseNumber: Int?,
) {
    companion object {
        /**
         * The arguments are positional, so their order must follow the constructor; the entity's
         * status and skill-only fields are not carried over.
         */
        fun from(e: ProviderEntity) = ItemResponse(
            e.id, e.name, e.desc, e.icon, e.categoryId, e.stockNumber, e.ownNumber, e.price, e.order,
            e.disablePurchase, e.maxPurchaseNumber
        )
    }
}
