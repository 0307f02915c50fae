/*
 * Exception that requires a message and takes an optional cause, which defaults to null.
 */
package dralalio.launcher.util

class SIException(message: String, cause: Throwable? = null) : Exception(message, cause)
