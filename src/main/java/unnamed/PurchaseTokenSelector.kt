/*
 * Maps a billing Purchase to its purchase token string, usable as a function value.
 */
package unnamed

import com.android.billingclient.api.Purchase

/**
 * Возвращает токен покупки.
 */
private object PurchaseTokenSelector : (Purchase) -> String {
    override fun invoke(purchase: Purchase): String = purchase.purchaseToken
}
