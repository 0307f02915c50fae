// Stand-in for the purchase-token check of the licence server, which cannot be had here. It holds
// no key and accepts no token: every verify refuses by throwing DIDException, so no purchase
// counts as verified and the user stays unpaid.
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.auth0.android.jwt.JWT
import dralalio.launcher.util.DIDException

class EntitlementRules private constructor() {

    /** Refuses [token]: there is no key to check its signature against. */
    fun verify(token: JWT) {
        throw DIDException("Token not verified: no verification key")
    }

    companion object {
        fun rulesFor(context: Context, preferences: SharedPreferences) = EntitlementRules()
    }
}
