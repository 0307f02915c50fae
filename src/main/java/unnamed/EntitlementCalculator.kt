/*
 * Sorts purchase records into allowed, validly tokened and failed product names. Each record first
 * passes state-bit checks. It then goes through a JWT decode, verification against rules from
 * EntitlementRules, and an expiry test. Failures at the token stage are reported and recorded in
 * the result rather than thrown.
 */
package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.SIException
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT

object EntitlementCalculator {
    class EntitlementResult(
        val allowedNames: ArrayList<String>,
        val validNames: ArrayList<String>,
        val failedNames: ArrayList<String>
    )

    fun calculateEntitlements(
        paymentManager: PurchaseModel,
        app: AppComponent,
        apps: List<PurchaseRecord>): EntitlementResult {
        val debugMessage = "calculateEntitlements: $apps"
        val store =
            EntitlementRules.rulesFor(app.context, app.preferences)
        // allowed apps
        val allowedNames = ArrayList<String>(apps.size)
        // with a valid token
        val validNames = ArrayList<String>(apps.size)
        // purchased
        val purchasedProducts = ArrayList<ProductType>(apps.size)
        val failedNames: ArrayList<String> = ArrayList()
        for (item in apps) {
            // A record is allowed only with bit 0x1 set and bit 0x10 clear; for example state 0x3
            // passes, while 0x11 is skipped entirely.
            if ((item.state and 1) == 1 && (item.state and 0x10) != 0x10) {
                allowedNames.add(item.productId)
            } else {
                continue
            }
            val paid = (item.state and 2) == 2
            if (!paid) {
                continue
            }
            // Paid records without a token stay allowed but are counted neither valid nor failed.
            val entry = item.token ?: continue
            try {
                val token = JWT(entry)
                ErrorReporter.verifyToken(token, store)
                // Expired tokens are skipped without being counted as failed, with 3600 seconds of
                // leeway on the expiry time.
                if (token.isExpired(3600)) continue // 1h leniency

                val name = item.productId
                validNames.add(name)
                val product = paymentManager.findProduct(name)
                if (product != null) {
                    purchasedProducts.add(product)
                } else {
                    ErrorReporter.report(IllegalStateException("Unknown item"))
                }
            } catch (e: Exception) {
                // DIDException is the only type left unreported; every caught exception, reported
                // or not, still marks the record as failed.
                if (e is DecodeException || e is SIException) {
                    ErrorReporter.report(e)
                } else if (e !is DIDException) {
                    ErrorReporter.report(e)
                }

                // the token could not be decoded or verified
                failedNames.add(item.productId)
            }
        }
        /**
         * Holds because a name only reaches validNames after it was added to allowedNames earlier
         * in the same iteration.
         */
        check(allowedNames.size >= validNames.size)
        return EntitlementResult(allowedNames, validNames, failedNames)
    }
}
