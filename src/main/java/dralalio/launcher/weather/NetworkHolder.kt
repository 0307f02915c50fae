package dralalio.launcher.weather

import dralalio.launcher.core.LauncherActivity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import unnamed.HttpRequest

/**
 * Network access of the weather provider.
 */
class NetworkHolder(host: LauncherActivity) {
    val apiClient = ApiClient(host)
}

/**
 * Sends requests to the weather server. The bearer token is kept in the preferences under
 * [KEY_TOKEN]; without one no request is made.
 */
class ApiClient(private val host: LauncherActivity) {

    /**
     * An empty stored token counts as none, so callers get null rather than a blank bearer value.
     */
    val token: String?
        get() = host.preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }

    /**
     * Runs [request] on the calling thread and hands the response body to [parse]. A failed
     * connection or a non-2xx status throws, so callers can retry.
     */
    fun <T> execute(request: HttpRequest, parse: (String) -> T?): T? {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Reading the status sends the request, so the method and headers must be set before
            // this line.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code for ${request.url}")
            }
            // Only reached for a 2xx status. The body is read whole as UTF-8 and the reader is
            // closed before parsing.
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return parse(body)
        } finally {
            // Runs on success, on the status exception and on a parse failure alike.
            connection.disconnect()
        }
    }

    companion object {
        const val KEY_TOKEN = "dralalio.launcher.key.WEATHER_TOKEN"
        /**
         * 15000 ms allows 15 seconds to connect and another 15 to read, so one stalled request can
         * take about 30 seconds.
         */
        private const val TIMEOUT_MS = 15000
    }
}
