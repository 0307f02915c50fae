package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedAppComponent
import dralalio.launcher.util.BRException
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.PVException
import dralalio.launcher.util.logError
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The user's purchases and the pro state they grant. Pro needs a purchase the store reports, that
 * was acknowledged, and a token from the verification server that verifies and has not expired.
 */
class PurchaseModel(private val launcher: ExtendedAppComponent) : PurchasesUpdatedListener {

    /**
     * Completes [continuation] with the outcome of an acknowledgment request. On success the
     * continuation resumes normally; on any other response it resumes with a [PVException].
     */
    internal inner class AcknowledgeListener constructor(val continuation: CancellableContinuation<Unit>, val purchaseParams: Purchase) : AcknowledgePurchaseResponseListener {

        override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
            val responseCode: Int? = p0?.responseCode
            // A null result counts as a failure, and so does any non-zero response code.
            if (responseCode != null && responseCode == 0) {
                // The state is marked as processing before the continuation resumes, so the
                // suspended caller sees it.
                setProcessing()
                continuation.resume(Unit)
            } else {
                // 2 (service unavailable) and 6 (error) skip the extra handling below
                if (responseCode != 2 && responseCode != 6) {
                    // -1: the billing service is disconnected
                    if (responseCode != null && responseCode == -1) {
                        billing.reconnect()
                    } else {
                        BRException(p0).logError()
                    }
                }
                // Every failure path ends here, including a null result. Responses 2 and 6 are
                // only reported here and are not logged or followed by a reconnect.
                val e: BRException = BRException(p0)
                ErrorReporter.report(e, "Acknowledgment failed")
                val PVException = PVException(
                    if (e.isTransient()) 0 else 6,
                    PurchaseInfo(purchaseParams),
                    BRException(p0)
                )
                continuation.resumeWithException(PVException)
            }
        }
    }

    /**
     * Verifies [purchases] in the background and notifies about changes when the verification
     * reports one.
     */
    fun compareWithDatabaseAndVerifyIfNeeded(purchases: List<PurchaseRecord>) {
        scope.launch {
            // The database check runs on this dispatcher, and the change notification runs back on
            // the context of [scope].
            val verifyPurchases = withContext(Dispatchers.IO) {
                verifyWithDatabase(purchases)
            }
            if (verifyPurchases) {
                notifyPurchasesChanged()
            }
        }
    }

    /** Runs [processPurchase] for [purchase] in a new coroutine. */
    private fun launchProcessPurchase(purchase: PurchaseRecord) {
        scope.launch {
            processPurchase(purchase)
        }
    }

    /**
     * Removes [purchasesToDelete] from the database and updates the stored state of every
     * purchase in [list].
     */
    private suspend fun restorePurchasesSuspend(
        purchasesToDelete: MutableList<PurchaseRecord>,
        list: MutableList<PurchaseRecord>
    ) {
        // Deletions run before the state updates. A record that appears in both lists is removed
        // first and then updated.
        dao.deleteAll(purchasesToDelete)
        for (purchase in list) {
            dao.updateState(
                purchase.purchaseToken,
                // clear flag 0x10, set flags 1, 2, 4 and 8
                (purchase.state and 0x10.inv()) or 1 or 2 or 8 or 4
            )
        }
    }

    /** The pro state; every pro gate reads [isPro]. */
    class State(
        override val isPro: Boolean,
        val isVerifying: Boolean,
        val isRetrying: Boolean,
        val isFailed: Boolean,
        val isProcessing: Boolean,
        val error: PVException?,
    ) : WeatherEvent, ComponentBase

    /** A change of the pro state, as the at-a-glance controller gets it. */
    interface WeatherEvent {
        val isPro: Boolean
    }

    /** A change of the pro state, as the home list gets it. */
    interface ComponentBase {
        val isPro: Boolean
    }

    /** Told of every change of the state; a listener takes the form it needs. */
    interface Listener {
        fun onPurchaseStateChanged(state: State) = onWeatherEvent(state)
        fun onWeatherEvent(event: WeatherEvent) = Unit
    }

    /** Told of every change of the state, registered through [observe]. */
    interface MessageListener {
        fun onNewYearEvent(event: ComponentBase)
    }

    interface AppComponent : MessageListener

    /** Told when a purchase could not be completed or verified. */
    interface PurchaseListener {
        fun onPurchaseFailed()
    }

    val scope: CoroutineScope
        get() = launcher
    private val dao
        get() = launcher.database.entityDao
    val billing = BillingConnection(launcher.context, this)

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val messageListeners = CopyOnWriteArrayList<MessageListener>()
    private val purchaseListeners = CopyOnWriteArrayList<PurchaseListener>()

    private var pro = false
    private var verifying = false
    private var retrying = false
    private var failed = false
    private var processing = false
    private var error: PVException? = null
    private var verification: Job? = null

    var state = State(false, false, false, false, false, null)
        private set

    init {
        notifyPurchasesChanged()
        verify()
    }

    /** Adds [listener], telling it the current state at once when [notify] is set. */
    fun attach(listener: Listener, notify: Boolean) {
        addListener(listener)
        if (notify) listener.onPurchaseStateChanged(state)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addListener(listener: PurchaseListener) {
        purchaseListeners.add(listener)
    }

    fun observe(listener: MessageListener) {
        messageListeners.add(listener)
    }

    fun findProduct(name: String): ProductType? = ProductType.values().firstOrNull { it.productId == name }

    /** Checks the store's purchases again in the background, retrying failures. */
    fun verify() {
        if (verification?.isActive == true) return
        setVerifying(true)
        setFailed(false)
        notifyStateChanged()
        verification = scope.launch { verifyWithRetries(this@PurchaseModel) }
    }

    /**
     * One verification: acknowledges the store's new purchases and saves them.
     * @throws PVException when the store cannot be asked or an acknowledgment fails
     */
    suspend fun verifyPurchases() {
        val purchases = billing.queryPurchases().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        for (purchase in purchases.filter { !it.isAcknowledged }) {
            suspendCancellableCoroutine<Unit> {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billing.client.acknowledgePurchase(params, AcknowledgeListener(it, purchase))
            }
        }
        if (verifyWithDatabase(purchases.map(::recordOf))) notifyPurchasesChanged()
    }

    // Bit 1: bought; 4: acknowledged.
    private fun recordOf(purchase: Purchase) =
        PurchaseRecord(purchase.purchaseToken, purchase.products.firstOrNull().orEmpty(), 1 or 4)

    /** Saves the purchases not saved yet; true when any was. */
    suspend fun verifyWithDatabase(purchases: List<PurchaseRecord>): Boolean {
        val stored = dao.getAll().map { it.purchaseToken }.toSet()
        val added = purchases.filter { it.purchaseToken !in stored }
        added.forEach { dao.insert(it) }
        return added.isNotEmpty()
    }

    /**
     * Works out the pro state from the saved purchases and tells the listeners; purchases without
     * a verified token are sent to the verification server.
     */
    fun notifyPurchasesChanged() {
        scope.launch {
            val records = withContext(Dispatchers.IO) { dao.getAll() }
            val result = EntitlementCalculator.calculateEntitlements(this@PurchaseModel, launcher, records)
            pro = result.validNames.any { findProduct(it) != null }
            processing = false
            notifyStateChanged()
            records.filter { it.productId in result.allowedNames && it.productId !in result.validNames }
                .forEach { launchProcessPurchase(it) }
        }
    }

    /** Asks the verification server for the purchase's token and saves it. */
    private suspend fun processPurchase(purchase: PurchaseRecord) {
        try {
            val token = withContext(Dispatchers.IO) { PurchaseVerifier.verify(purchase) }
            withContext(Dispatchers.IO) {
                dao.insert(PurchaseRecord(purchase.purchaseToken, purchase.productId, purchase.state or 2, token))
            }
            notifyPurchasesChanged()
        } catch (e: PVException) {
            ErrorReporter.report(e)
            setError(e)
            notifyStateChanged()
            purchaseListeners.forEach { it.onPurchaseFailed() }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                compareWithDatabaseAndVerifyIfNeeded(
                    purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map(::recordOf)
                )
                verify()
            }
            BillingResponseCode.USER_CANCELED -> Unit
            else -> {
                ErrorReporter.report(BRException(result), "Purchase failed")
                purchaseListeners.forEach { it.onPurchaseFailed() }
            }
        }
    }

    /** The products the pro screen offers; null when the store cannot be reached. */
    suspend fun queryProducts(): List<ProductDetails>? = billing.queryProducts()

    fun purchase(activity: Activity, product: ProductDetails): Boolean = billing.launchPurchase(activity, product)

    /** Shows the saved purchases: product and order token. */
    fun showPurchases(activity: Activity) {
        scope.launch {
            val records = withContext(Dispatchers.IO) { dao.getAll() }
            val text = if (records.isEmpty()) activity.getString(R.string.purchases_none)
            else records.joinToString("\n\n") { "${it.productId}\n${it.purchaseToken}" }
            AlertDialog.Builder(activity)
                .setTitle(R.string.purchases_title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Takes the store's purchases as they are: saved ones it no longer reports are dropped, the
     * others marked bought, acknowledged and processed again; pro still needs a verified token.
     */
    fun restorePurchases() {
        scope.launch {
            try {
                val purchases = billing.queryPurchases().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                val tokens = purchases.map { it.purchaseToken }.toSet()
                withContext(Dispatchers.IO) {
                    verifyWithDatabase(purchases.map(::recordOf))
                    val stored = dao.getAll()
                    restorePurchasesSuspend(
                        stored.filter { it.purchaseToken !in tokens }.toMutableList(),
                        stored.filter { it.purchaseToken in tokens }.toMutableList()
                    )
                }
                notifyPurchasesChanged()
            } catch (e: PVException) {
                setError(e)
                notifyStateChanged()
                ErrorReporter.report(e, launcher.context)
            }
        }
    }

    /** Forgets every saved purchase. */
    fun clearPurchases() {
        scope.launch {
            withContext(Dispatchers.IO) { dao.deleteAll(dao.getAll()) }
            notifyPurchasesChanged()
        }
    }

    fun setProcessing() {
        processing = true
    }

    fun setError(e: PVException?) {
        error = e
    }

    fun setFailed(value: Boolean) {
        failed = value
    }

    fun setRetrying(value: Boolean) {
        retrying = value
    }

    fun setVerifying(value: Boolean) {
        verifying = value
    }

    fun notifyStateChanged() {
        scope.launch {
            state = State(pro, verifying, retrying, failed, processing, error)
            listeners.forEach { it.onPurchaseStateChanged(state) }
            messageListeners.forEach { it.onNewYearEvent(state) }
        }
    }
}
