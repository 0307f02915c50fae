/*
 * Declares objects that forward every KSerializer member to the library's built-in serializer of
 * the same type, so values are written and read exactly as the library does and the objects can be
 * referenced by name.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

// The library's serializers for the types that have no copy beside this file.
object CharSerializer : KSerializer<Char> by Char.serializer()
object ByteSerializer : KSerializer<Byte> by Byte.serializer()
object ShortSerializer : KSerializer<Short> by Short.serializer()
object IntSerializer : KSerializer<Int> by Int.serializer()
object FloatSerializer : KSerializer<Float> by Float.serializer()
object StringSerializer : KSerializer<String> by String.serializer()
object UnitSerializer : KSerializer<Unit> by Unit.serializer()
/**
 * The array objects reuse the library's array serializers rather than extending
 * PrimitiveArraySerializer.
 */
object CharArraySerializer : KSerializer<CharArray> by kotlinx.serialization.builtins.CharArraySerializer()
object ShortArraySerializer : KSerializer<ShortArray> by kotlinx.serialization.builtins.ShortArraySerializer()
object IntArraySerializer : KSerializer<IntArray> by kotlinx.serialization.builtins.IntArraySerializer()
object LongArraySerializer : KSerializer<LongArray> by kotlinx.serialization.builtins.LongArraySerializer()
object FloatArraySerializer : KSerializer<FloatArray> by kotlinx.serialization.builtins.FloatArraySerializer()
object DoubleArraySerializer : KSerializer<DoubleArray> by kotlinx.serialization.builtins.DoubleArraySerializer()
object BooleanArraySerializer : KSerializer<BooleanArray> by kotlinx.serialization.builtins.BooleanArraySerializer()
