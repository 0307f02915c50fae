package unnamed

/**
 * Kinds of product that can be bought.
 */
enum class ProductType {
    PRO_IAP,
    PRO_SUB
}
