/*
 * Wraps a billing result as an exception whose message comes from ErrorReporter, and treats
 * service-unavailable or generic error codes as transient.
 */
package dralalio.launcher.util

import com.android.billingclient.api.BillingClient.BillingResponseCode as Response
import com.android.billingclient.api.BillingResult

class BRException(private val result: BillingResult?) :
	Exception(result?.let(ErrorReporter::getMessage) ?: "result is null")
{
	fun isTransient(): Boolean {
		val responseCode = result?.responseCode ?: false
		return responseCode == Response.SERVICE_UNAVAILABLE || responseCode == Response.ERROR
	}
}
