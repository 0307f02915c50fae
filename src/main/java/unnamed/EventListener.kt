/*
 * Defines an abstract listener with hooks for the stages of an OkHttp call: DNS, proxy and route
 * selection, connecting, TLS, request and response headers and bodies, and end or failure. Each
 * open hook has an empty body, so a subclass overrides only the stages it needs. A Factory builds
 * one listener per Call, and NO_OP is the listener to use when nothing should be observed.
 */
package unnamed

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Handshake
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Callbacks for call lifecycle events. Every method is a no-op by default.
 */
abstract class EventListener {
    open fun callStart(call: Call) {}

    open fun dnsStart(call: Call, domainName: String) {}

    open fun proxySelectEnd(call: Call, route: Route, proxies: List<Proxy>) {}

    open fun callEnd(call: Call) {}

    open fun callFailed(call: Call, ioe: IOException) {}

    open fun requestFailed(call: Call, ioe: IOException) {}

    open fun connectionReleased(call: Call) {}

    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}

    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, connection: Connection) {}

    open fun requestStart(call: Call) {}

    open fun responseHeadersStart(call: Call) {}

    open fun responseHeadersEnd(call: Call, cachedResponse: Response) {}

    open fun responseFailed(call: Call, ioe: IOException) {}

    open fun responseEnd(call: Call) {}

    open fun secureConnectStart(call: Call, secureConnection: SecureConnectionInfo) {}

    open fun requestHeadersEnd(call: Call) {}

    open fun requestBodyEnd(call: Call, byteCount: Long) {}

    open fun byteCount(call: Call, byteCount: Long) {}

    open fun connectFailed(
        call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Connection, ioe: IOException
    ) {
    }

    open fun request(call: Call, request: Request) {}

    open fun response(call: Call, response: Response) {}

    /**
     * The handshake is nullable, so an override must handle a secure connect that ends without
     * one.
     */
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}

    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}

    open fun selectRoute(call: Call, route: Route) {}

    /**
     * Declared as a functional interface, so a Kotlin lambda from Call to EventListener can serve
     * as the factory.
     */
    fun interface Factory {
        fun create(call: Call): EventListener
    }

    companion object {
        /**
         * A no-op event listener.
         */
        @JvmField
        val NO_OP: EventListener = object : EventListener() {}
    }
}
