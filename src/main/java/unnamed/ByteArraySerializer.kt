/*
 * Serializes ByteArray values as a run of byte elements on top of the PrimitiveArraySerializer
 * base. Encoding writes each byte at its own index. Decoding appends decoded bytes to a
 * ByteArrayBuilder, and empty and toBuilder supply the starting values.
 */
package unnamed

import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

object ByteArraySerializer : PrimitiveArraySerializer<Byte, ByteArray, ByteArrayBuilder>(Byte.serializer()),
    KSerializer<ByteArray> {
    override fun collectionSize(content: ByteArray) = content.size

    override fun appendElement(
        decoder: CompositeDecoder, index: Int, builder: ByteArrayBuilder, checkIndex: Boolean
    ) {
        // Bytes are appended in decode order, so index only selects which element to read and
        // never a position in the builder.
        builder.append(decoder.decodeByteElement(descriptor, index))
    }

    override fun writeContent(encoder: CompositeEncoder, content: ByteArray, size: Int) {
        for (i in 0 until size) {
            encoder.encodeByteElement(descriptor, i, content[i])
        }
    }

    override fun empty(): ByteArray = byteArrayOf()
    override fun ByteArray.toBuilder(): ByteArrayBuilder = ByteArrayBuilder(this)
}
