/*
 * Writes a Long as a primitive long through the kotlinx encoder and reads it back with decodeLong.
 * Patching passes the old value through decodeLong to the UpdatingSerializer's own patch.
 */
package unnamed

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

object LongSerializer : UpdatingSerializer<Long> {
    override fun deserialize(decoder: Decoder): Long {
        return decoder.decodeLong()
    }

    override val descriptor: SerialDescriptor = PrimitiveDescriptor("kotlin.Long", kotlinx.serialization.descriptors.PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) {
        // Both serialize and encodeLong write the value with the same single encodeLong call.
        encodeLong(encoder, value)
    }

    fun encodeLong(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }

    override fun patch(decoder: Decoder, old: Long): Long {
        return decodeLong(decoder, old)
    }

    // patching is not supported, the default implementation throws
    fun decodeLong(decoder: Decoder, value: Long): Long {
        return super.patch(decoder, value)
    }
}
