/*
 * Suspending JSON helpers that move kotlinx.serialization decoding and encoding onto the IO
 * dispatcher, so the caller's thread is not blocked while a string is parsed or built.
 */
package dralalio.launcher.backend.model.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

suspend fun <T> Json.parseAsync(serializer: KSerializer<T>, string: String): T {
    return withContext(Dispatchers.IO) {
        decodeFromString(serializer, string)
    }
}

suspend fun <T> Json.stringifyAsync(serializer: KSerializer<T>, value: T): String {
    return withContext(Dispatchers.IO) {
        encodeToString(serializer, value)
    }
}
