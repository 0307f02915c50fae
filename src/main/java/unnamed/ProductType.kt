package unnamed

/**
 * Kinds of product that can be bought.
 */
enum class ProductType {
    PRO_IAP,
    PRO_SUB
}

/** The id the store sells the product under. */
val ProductType.productId: String
    get() = name.lowercase(java.util.Locale.ROOT)
