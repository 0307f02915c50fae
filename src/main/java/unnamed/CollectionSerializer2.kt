/*
 * Generic kotlinx.serialization serializer for collection types, which leaves the concrete storage
 * to subclasses through abstract hooks. serialize writes a collection header carrying the size,
 * then the elements from collectionIterator. deserialize creates a builder and reads elements
 * either up to a declared size or index by index until the decoder reports it is done. It then
 * converts the builder with toResult. The file-level opt-in admits the experimental serialization
 * calls.
 */
@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a collection as its elements in iteration order, each written with [elementSerializer].
 * Decoding fills a fresh [Builder] and turns it into the [Collection]. [valueSerializer] is for
 * map-like collections only; sets and lists pass null.
 */
abstract class CollectionSerializer2<Element, Builder, Collection>(
    private val elementSerializer: KSerializer<Element>,
    @Suppress("unused") private val valueSerializer: KSerializer<*>?
) : KSerializer<Collection> {

    abstract fun toBuilder(collection: Collection): Builder
    abstract fun sizeOf(collection: Collection): Int
    abstract fun collectionIterator(collection: Collection): Iterator<Element>
    abstract fun createBuilder(): Builder
    abstract fun builderSize(builder: Builder): Int
    /**
     * Receives the decoded element's index as ix, so a builder can place the element by position
     * or append it.
     */
    abstract fun insertElement(builder: Builder, ix: Int, element: Element)
    /**
     * Called only on the sequential path, with the size the decoder declared, before any element
     * is inserted.
     */
    abstract fun ensureCapacity(builder: Builder, size: Int)
    abstract fun toResult(builder: Builder): Collection

    override fun serialize(encoder: Encoder, value: Collection) {
        val size = sizeOf(value)
        val composite = encoder.beginCollection(descriptor, size)
        val iterator = collectionIterator(value)
        // Exactly size elements are pulled from the iterator, so sizeOf must agree with the
        // iterator's length; index 0 is the first iterated element.
        for (index in 0 until size) composite.encodeSerializableElement(descriptor, index, elementSerializer, iterator.next())
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Collection {
        val builder = createBuilder()
        val composite = decoder.beginStructure(descriptor)
        // In sequential mode the size is read once and elements are taken as indices 0 to size-1.
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            ensureCapacity(builder, size)
            for (index in 0 until size) readElement(composite, index, builder)
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                // Otherwise the decoder names each element's index itself and signals the end with
                // DECODE_DONE.
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(composite, index, builder)
            }
        }
        // Lets the decoder consume the collection's end before the builder is turned into the
        // result.
        composite.endStructure(descriptor)
        return toResult(builder)
    }

    private fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder) {
        insertElement(builder, index, decoder.decodeSerializableElement(descriptor, index, elementSerializer))
    }
}
