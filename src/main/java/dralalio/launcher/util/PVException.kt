/*
 * Carries an error code, an optional payload and a cause. The code alone decides whether the error
 * counts as success or as retryable, and the message joins the code with the cause's message.
 */
package dralalio.launcher.util

import unnamed.ErrorPayload

class PVException(val errorCode: Int, val payload: ErrorPayload?, cause: Throwable?) : Exception(
    buildMessage(errorCode, cause),
    cause
) {
    /**
     * Codes 7, 4, 2 and 3 are retryable; every other code, including 0, is not.
     */
    private val retryable: Boolean = when (errorCode) {
        7, 4, 2, 3 -> true
        else -> false
    }

    private val success: Boolean = when (errorCode) {
        0 -> true
        else -> false
    }

    val isSuccess get() = success

    val isRetryable get() = retryable

    companion object {
        private fun buildMessage(errorCode: Int, cause: Throwable?): String {
            return buildString {
                append("Error code ").append(errorCode)

                // For example, code 4 with cause message "timeout" yields "Error code 4: timeout".
                val extra = (cause?.message)?.let { ": $it" } ?: "No message attached."
                append(extra)
            }
        }
    }

}
