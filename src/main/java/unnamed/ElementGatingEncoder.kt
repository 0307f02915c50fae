package unnamed

import kotlinx.serialization.Encoder
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.fADKe73QaoJLAePd
import kotlinx.serialization.oi3XmCoJpQOgLqa2WXTQ7iqGv

/**
 * Routes every element-level encode call through shouldEncodeElement. When it returns false, the
 * element is skipped entirely and nothing is written for it. These overrides are final, so
 * subclasses cannot bypass the gate. They supply only the value-level writers.
 */
abstract class ElementGatingEncoder : Encoder, oi3XmCoJpQOgLqa2WXTQ7iqGv {
    /**
     * Returns true - if element should be encoded.
     */
    abstract fun shouldEncodeElement(descriptor: SerialDescriptor, index: Int): Boolean

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Boolean) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Byte) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Short) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Int) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Long) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Float) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Double) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: Char) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun NmrDhKVfZWQJ5otgUdR4LED(descriptor: SerialDescriptor, index: Int, value: String) {
        if (shouldEncodeElement(descriptor, index)) NmrDhKVfZWQJ5otgUdR4LED(value)
    }

    final override fun <T : Any?> NmrDhKVfZWQJ5otgUdR4LED(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: fADKe73QaoJLAePd<in T>,
        value: T
    ) {
        // Nested values are gated by their own element index before the serializer runs.
        if (shouldEncodeElement(
                descriptor,
                index
            )
        ) NmrDhKVfZWQJ5otgUdR4LED(serializer, value)
    }

    final override fun <T : Any> iMuAoXIaZkC4IW3ptEiC53(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: fADKe73QaoJLAePd<in T>,
        value: T?
    ) {
        // Nullable elements go to encodeNullableSerializable rather than the non-null writer, so a
        // null value still reaches the subclass.
        if (shouldEncodeElement(
                descriptor,
                index
            )
        ) encodeNullableSerializable(serializer, value)
    }

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Byte)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Char)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Double)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Float)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Int)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Long)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: String)

    abstract override fun <T : Any?> NmrDhKVfZWQJ5otgUdR4LED(serializer: fADKe73QaoJLAePd<in T>, value: T)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Short)

    abstract override fun NmrDhKVfZWQJ5otgUdR4LED(value: Boolean)

    /**
     * Receives values that may be null, so implementations must handle null themselves.
     */
    abstract fun <T : Any> encodeNullableSerializable(serializer: fADKe73QaoJLAePd<in T>, value: T?)
}
