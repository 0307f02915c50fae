package dralalio.launcher.util

/**
 * A purchase token that does not verify for this device and app; expected for tokens issued
 * elsewhere, so it is recorded but not reported.
 */
class DIDException(message: String, cause: Throwable? = null) : Exception(message, cause)
