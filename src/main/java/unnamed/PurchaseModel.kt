package unnamed

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.logError
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseModel {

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
                        connection.reconnect()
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

}
