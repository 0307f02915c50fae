package unnamed

/** A TLS connection that is being set up, as [EventListener.secureConnectStart] receives it. */
class SecureConnectionInfo
