@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder

/** A serializer that can also read a value into an existing one ([patch]); by default it cannot. */
interface UpdatingSerializer<T> : KSerializer<T> {
    fun patch(decoder: Decoder, old: T): T =
        throw SerializationException("Update is not supported for ${descriptor.serialName}")
}
