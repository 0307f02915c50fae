package unnamed

import kotlinx.serialization.BQxyXiuvBIvElg7
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor

/**
 * Serializer for [Boolean] values.
 */
object BooleanSerializer : KSerializer<Boolean> {
    /**
     * The descriptor is named "kotlin.Boolean" with a primitive kind. Serialize writes a single
     * boolean value, and deserialize reads it back through the decoder.
     */
    override val descriptor: SerialDescriptor =
        Lm4aRgj72SavICDs("kotlin.Boolean", BQxyXiuvBIvElg7.atMK3sAV2fBD8H3K)
    override fun deserialize(decoder: Decoder) = decoder.eb1gw2cpDgu6pWuI1CwhLojwx()
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}
