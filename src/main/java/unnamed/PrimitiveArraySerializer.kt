/*
 * Encodes a primitive array as a collection of its size followed by its elements, and decodes it
 * by appending elements to a growable builder that build() trims to the count read. Subclasses
 * give the size, the element reads and writes, an empty array and its builder; only the byte
 * builder is concrete here.
 */
package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Growable buffer of a primitive array, filled while the array is decoded. */
abstract class PrimitiveArrayBuilder<Array> {
    /**
     * Count of elements appended so far; also the next write slot.
     */
    abstract val position: Int
    abstract fun ensureCapacity(requiredCapacity: Int = position + 1)
    abstract fun build(): Array
}

/** Growable byte buffer that starts with a copy of the given bytes. */
class ByteArrayBuilder(bufferWithData: ByteArray) : PrimitiveArrayBuilder<ByteArray>() {
    /**
     * Starts as the given array, with position at its end, so build() returns those bytes followed
     * by the appended ones.
     */
    private var buffer: ByteArray = bufferWithData
    override var position: Int = bufferWithData.size
        private set

    init {
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        // Grows to at least double: a 10-byte buffer needing 11 becomes 20 bytes, while one
        // needing 50 becomes 50.
        if (buffer.size < requiredCapacity) buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(buffer.size * 2))
    }

    fun append(c: Byte) {
        ensureCapacity()
        buffer[position++] = c
    }

    /**
     * Copies only the written part, dropping unused capacity.
     */
    override fun build(): ByteArray = buffer.copyOf(position)
}

/** Serializes a primitive array as a list of its elements, written with [primitiveSerializer]'s kind. */
@OptIn(ExperimentalSerializationApi::class)
abstract class PrimitiveArraySerializer<Element, Array, Builder : PrimitiveArrayBuilder<Array>>(
    primitiveSerializer: KSerializer<Element>
) : KSerializer<Array> {
    override val descriptor: SerialDescriptor = listSerialDescriptor(primitiveSerializer.descriptor)

    protected abstract fun collectionSize(content: Array): Int
    protected abstract fun appendElement(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean)
    protected abstract fun writeContent(encoder: CompositeEncoder, content: Array, size: Int)
    protected abstract fun empty(): Array
    protected abstract fun Array.toBuilder(): Builder

    override fun serialize(encoder: Encoder, value: Array) {
        val size = collectionSize(value)
        val composite = encoder.beginCollection(descriptor, size)
        writeContent(composite, value, size)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Array {
        val builder = empty().toBuilder()
        val composite = decoder.beginStructure(descriptor)
        // A sequential decoder gives the size up front, so the buffer is sized once and indexes
        // run from 0 until size without checks.
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            builder.ensureCapacity(size)
            for (index in 0 until size) appendElement(composite, index, builder, false)
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                // Otherwise elements come by index until the decoder reports DECODE_DONE, and each
                // index is checked.
                if (index == CompositeDecoder.DECODE_DONE) break
                appendElement(composite, index, builder, true)
            }
        }
        composite.endStructure(descriptor)
        return builder.build()
    }
}
