/*
 * Builds an immutable request description: the builder collects an address and headers, and build
 * copies the headers and fails when no address was set.
 */
package unnamed

/**
 * A plain HTTP request: method, address and headers.
 */
class HttpRequest private constructor(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
) {

    class Builder {
        private var url: String? = null
        private val method = "GET"
        private val headers = LinkedHashMap<String, String>()

        fun url(url: String): Builder = apply { this.url = url }

        /**
         * A repeated name overwrites the earlier value.
         */
        fun header(name: String, value: String): Builder = apply { headers[name] = value }

        fun build(): HttpRequest = HttpRequest(checkNotNull(url) { "url not set" }, method, headers.toMap())
    }
}
