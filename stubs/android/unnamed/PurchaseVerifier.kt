// Stand-in for the client of the purchase-verification server, which cannot be had here. The
// server would answer a purchase with a signed token; this one refuses every purchase, so no
// token is ever issued and the user stays unpaid.
package unnamed

import dralalio.launcher.util.PVException

object PurchaseVerifier {

    /** The server's token for the purchase; always refused (error code 5, not retried). */
    fun verify(record: PurchaseRecord): String {
        throw PVException(5, null, IllegalStateException("Purchase not verified: no verification server"))
    }
}
