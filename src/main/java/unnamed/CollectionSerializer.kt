/*
 * Decodes a collection by merging decoded elements into a builder that starts from an existing
 * collection, so the same path can build a new collection or add to one. The patch method turns
 * the given collection into a builder and records its size as an index offset. It then reads
 * elements either one index at a time or, when the decoder reads sequentially, all at once after
 * decoding the size. Finally it ends the structure and converts the builder into the result.
 * Subclasses supply the builder conversions, sizing and element reading.
 */
package unnamed

import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.KSerializer

public sealed class CollectionSerializer<Element, Collection, Builder> : UpdatingSerializer<Collection> {

    protected abstract fun collectionSize(collection: Collection): Int
    protected abstract fun toBuilder(collection: Collection): Builder
    protected abstract fun builderSize(builder: Builder): Int
    protected abstract fun builder(): Builder
    protected abstract fun Builder.ensureCapacity(size: Int)
    protected abstract fun Builder.toResult(): Collection
    protected abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean = true)
    // Reads all elements at once when the decoder supports sequential decoding
    protected abstract fun readAll(decoder: CompositeDecoder, builder: Builder, startIndex: Int, size: Int)
    protected abstract fun Collection.iterator(): Iterator<Element>

    override fun deserialize(decoder: Decoder): Collection {
        // Starts from an empty collection made by a fresh builder, so plain deserialization reuses
        // patch.
        val empty = builder().toResult()
        return patch(decoder, empty)
    }

    final override fun patch(decoder: Decoder, collection: Collection): Collection {
        val builder = toBuilder(collection)
        // Decoded indices are shifted past the existing elements: with 3 elements already present,
        // decoded index 0 is read into slot 3.
        val startIndex = builderSize(builder)
        val composite = decoder.beginStructure(descriptor)
        if (!composite.decodeSequentially()) {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                val resultIndex = startIndex + index
                readElement(composite, resultIndex, builder)
            }

        } else {
            // Capacity is reserved for the decoded size before the elements are read in bulk.
            val size = composite.readSize(builder)
            readAll(composite, builder, startIndex, size)
        }
        composite.endStructure(descriptor)
        return builder.toResult()
    }

    private fun CompositeDecoder.readSize(builder: Builder): Int {
        val size = decodeCollectionSize(descriptor)
        builder.ensureCapacity(size)
        return size
    }
}
