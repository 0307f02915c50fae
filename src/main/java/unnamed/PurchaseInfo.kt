package unnamed

import com.android.billingclient.api.Purchase

/**
 * What a PVException carries about the thing that failed.
 */
interface ErrorPayload

/**
 * The purchase whose verification or acknowledgment failed.
 */
class PurchaseInfo(val purchase: Purchase) : ErrorPayload {
    /**
     * Holds only the products and order id; the rest of the purchase stays out of the text.
     */
    override fun toString() = "PurchaseInfo(${purchase.products}, ${purchase.orderId})"
}
