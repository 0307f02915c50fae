/*
 * Open exception that records whether a retry may help and builds a default message from its
 * cause's message.
 */
package dralalio.launcher.util

open class ServerConnectionException(
    val isRetryable: Boolean,
    cause: Throwable? = null,
    message: String = "Server connection exception: ${cause?.message ?: "no cause message"}"
) : Exception(message, cause)
