/*
 * Hands out one fixed serializer object for each primitive type, String, each primitive array type
 * and Unit, each typed as KSerializer of that type. Each function returns the named object itself,
 * so repeated calls share one instance and nothing new is built.
 */
package unnamed

import kotlinx.serialization.KSerializer

/**
 * Predefined serializers for "natively" supported types.
 */
fun charSerializer(@Suppress("UNUSED_PARAMETER") c: Char.Companion): KSerializer<Char> =
    CharSerializer

/**
 * The Companion argument is never read; passing the type's companion, as in byteSerializer(Byte),
 * only selects the element type at the call site.
 */
fun byteSerializer(@Suppress("UNUSED_PARAMETER") b: Byte.Companion): KSerializer<Byte> =
    ByteSerializer

fun shortSerializer(@Suppress("UNUSED_PARAMETER") s: Short.Companion): KSerializer<Short> =
    ShortSerializer

fun intSerializer(@Suppress("UNUSED_PARAMETER") i: Int.Companion): KSerializer<Int> =
    IntSerializer

fun longSerializer(@Suppress("UNUSED_PARAMETER") l: Long.Companion): KSerializer<Long> =
    LongSerializer

fun floatSerializer(@Suppress("UNUSED_PARAMETER") f: Float.Companion): KSerializer<Float> =
    FloatSerializer

fun doubleSerializer(@Suppress("UNUSED_PARAMETER") d: Double.Companion): KSerializer<Double> =
    DoubleSerializer

fun booleanSerializer(@Suppress("UNUSED_PARAMETER") b: Boolean.Companion): KSerializer<Boolean> =
    BooleanSerializer

fun stringSerializer(@Suppress("UNUSED_PARAMETER") s: String.Companion): KSerializer<String> =
    StringSerializer

/**
 * The array variants take no argument because primitive array types such as CharArray have no
 * companion object to pass.
 */
fun charArraySerializer(): KSerializer<CharArray> =
    CharArraySerializer

fun byteArraySerializer(): KSerializer<ByteArray> =
    ByteArraySerializer

fun shortArraySerializer(): KSerializer<ShortArray> =
    ShortArraySerializer

fun intArraySerializer(): KSerializer<IntArray> =
    IntArraySerializer

fun longArraySerializer(): KSerializer<LongArray> =
    LongArraySerializer

fun floatArraySerializer(): KSerializer<FloatArray> =
    FloatArraySerializer

fun doubleArraySerializer(): KSerializer<DoubleArray> =
    DoubleArraySerializer

fun booleanArraySerializer(): KSerializer<BooleanArray> =
    BooleanArraySerializer

/**
 * Unit follows the array form and takes no argument.
 */
fun unitSerializer(): KSerializer<Unit> =
    UnitSerializer
