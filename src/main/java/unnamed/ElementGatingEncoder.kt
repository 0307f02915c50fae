/*
 * Filters which elements of a composite value reach the output. Each typed element method from
 * CompositeEncoder first asks shouldEncodeElement with the descriptor and index. Only when that
 * returns true does it forward the value to the matching single-value encode method. Otherwise the
 * element is dropped without a trace. Because every element method is final, a subclass shapes the
 * output only through the predicate and the abstract value writers.
 */
package unnamed

import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Implements both Encoder and CompositeEncoder, so one object writes single values and also acts
 * as the element writer for its own structures.
 */
abstract class ElementGatingEncoder : Encoder, CompositeEncoder {
    /**
     * Returns true - if element should be encoded.
     */
    abstract fun shouldEncodeElement(descriptor: SerialDescriptor, index: Int): Boolean

    /**
     * Example: if the predicate rejects index 2, encodeBooleanElement(d, 2, true) never calls
     * encodeBoolean, so nothing at all is written for that element.
     */
    final override fun encodeBooleanElement(descriptor: SerialDescriptor, index: Int, value: Boolean) {
        if (shouldEncodeElement(descriptor, index)) encodeBoolean(value)
    }

    final override fun encodeByteElement(descriptor: SerialDescriptor, index: Int, value: Byte) {
        if (shouldEncodeElement(descriptor, index)) encodeByte(value)
    }

    final override fun encodeShortElement(descriptor: SerialDescriptor, index: Int, value: Short) {
        if (shouldEncodeElement(descriptor, index)) encodeShort(value)
    }

    final override fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int) {
        if (shouldEncodeElement(descriptor, index)) encodeInt(value)
    }

    final override fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long) {
        if (shouldEncodeElement(descriptor, index)) encodeLong(value)
    }

    final override fun encodeFloatElement(descriptor: SerialDescriptor, index: Int, value: Float) {
        if (shouldEncodeElement(descriptor, index)) encodeFloat(value)
    }

    final override fun encodeDoubleElement(descriptor: SerialDescriptor, index: Int, value: Double) {
        if (shouldEncodeElement(descriptor, index)) encodeDouble(value)
    }

    final override fun encodeCharElement(descriptor: SerialDescriptor, index: Int, value: Char) {
        if (shouldEncodeElement(descriptor, index)) encodeChar(value)
    }

    final override fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String) {
        if (shouldEncodeElement(descriptor, index)) encodeString(value)
    }

    /**
     * When the element is skipped, the serializer is never invoked, so no nested structure is
     * begun for that element.
     */
    final override fun <T : Any?> encodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<in T>,
        value: T
    ) {
        if (shouldEncodeElement(
                descriptor,
                index
            )
        ) encodeSerializableValue(serializer, value)
    }

    /**
     * A null value still reaches encodeNullableSerializable when the element passes, since the
     * predicate sees only the descriptor and index, never the value.
     */
    final override fun <T : Any> encodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<in T>,
        value: T?
    ) {
        if (shouldEncodeElement(
                descriptor,
                index
            )
        ) encodeNullableSerializable(serializer, value)
    }

    abstract override fun encodeByte(value: Byte)

    abstract override fun encodeChar(value: Char)

    abstract override fun encodeDouble(value: Double)

    abstract override fun encodeFloat(value: Float)

    abstract override fun encodeInt(value: Int)

    abstract override fun encodeLong(value: Long)

    abstract override fun encodeString(value: String)

    abstract override fun <T : Any?> encodeSerializableValue(serializer: SerializationStrategy<in T>, value: T)

    abstract override fun encodeShort(value: Short)

    abstract override fun encodeBoolean(value: Boolean)

    /**
     * This is separate from Encoder's own nullable method, and the gated nullable element path
     * calls only this one.
     */
    abstract fun <T : Any> encodeNullableSerializable(serializer: SerializationStrategy<in T>, value: T?)
}
