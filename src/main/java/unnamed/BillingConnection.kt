package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType as BillingProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The connection to the store's billing service. Where no store answers, setup reports the
 * service unavailable, nothing can be queried or bought, and the user stays unpaid.
 */
class BillingConnection(context: Context, listener: PurchasesUpdatedListener) : BillingClientStateListener {

    val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    // Result of the last setup; null while one is running.
    private val setup = MutableStateFlow<BillingResult?>(null)
    /**
     * Keeps a second startConnection from being made while one is still pending.
     */
    private var connecting = false

    /** Starts connecting unless connected or connecting already. */
    fun reconnect(): BillingConnection {
        if (!client.isReady && !connecting) {
            connecting = true
            // Clears the previous outcome so waiters see this setup's result, not a stale one.
            setup.value = null
            client.startConnection(this)
        }
        return this
    }

    /** Suspends until a setup succeeds; only [reconnect] starts a new one. */
    suspend fun awaitConnected() {
        // A failed setup does not end this wait; it lasts until a later setup reports OK.
        setup.first { it?.responseCode == BillingResponseCode.OK }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        setup.value = result
    }

    override fun onBillingServiceDisconnected() {
        connecting = false
        // Disconnection is published as a result so requireReady fails instead of waiting for
        // ever.
        setup.value = result(BillingResponseCode.SERVICE_DISCONNECTED)
    }

    /** The purchases of the user's account, one-time and subscriptions. */
    suspend fun queryPurchases(): List<Purchase> {
        requireReady()
        // One-time products are queried first, then subscriptions; a failure of either throws, so
        // no partial list is returned.
        return queryPurchases(BillingProductType.INAPP) + queryPurchases(BillingProductType.SUBS)
    }

    private suspend fun queryPurchases(type: String): List<Purchase> {
        // The callback resumes the coroutine exactly once with the result and the list.
        val (result, purchases) = suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { cont ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { r, list ->
                cont.resume(r to list)
            }
        }
        check(result)
        return purchases
    }

    /** The details of the pro products the store offers; null when the store cannot be reached. */
    suspend fun queryProducts(): List<ProductDetails>? {
        // Failing to connect yields null here instead of an exception.
        try {
            requireReady()
        } catch (e: PVException) {
            return null
        }
        // One product per ProductType: PRO_SUB is queried as a subscription, every other type as a
        // one-time product.
        val products = ProductType.values().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.productId)
                .setProductType(if (it == ProductType.PRO_SUB) BillingProductType.SUBS else BillingProductType.INAPP)
                .build()
        }
        val (result, details) = suspendCancellableCoroutine<Pair<BillingResult, List<ProductDetails>>> { cont ->
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, list ->
                cont.resume(r to list)
            }
        }
        // A failed query returns null, like an unreachable store, and does not throw.
        return if (result.responseCode == BillingResponseCode.OK) details else null
    }

    /** Opens the store's purchase screen for [product]; false when it cannot be shown. */
    fun launchPurchase(activity: Activity, product: ProductDetails): Boolean {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
        // Subscriptions need an offer token and the first offer is taken; one-time products have
        // no subscription offers and pass none.
        product.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        return client.launchBillingFlow(activity, flow).responseCode == BillingResponseCode.OK
    }

    private suspend fun requireReady() {
        if (client.isReady) return
        reconnect()
        // Waits for the next setup result, OK or not; a failure throws through check.
        check(setup.filterNotNull().first())
    }

    // A transient failure (service unavailable, error, disconnected) is code 0, others 6.
    private fun check(result: BillingResult) {
        if (result.responseCode == BillingResponseCode.OK) return
        val e = BRException(result)
        // SERVICE_DISCONNECTED counts as transient even when BRException does not treat it as
        // transient.
        val transient = e.isTransient() || result.responseCode == BillingResponseCode.SERVICE_DISCONNECTED
        throw PVException(if (transient) 0 else 6, null, e)
    }

    /**
     * A result that carries only a response code.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
}
