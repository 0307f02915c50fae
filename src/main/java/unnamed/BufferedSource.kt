/*
 * Declares a buffered byte reader that is both an okio Source and an NIO ReadableByteChannel. It
 * adds typed number reads, skips, byte-array and byte-string reads, option selection and string
 * reads, all alongside its exposed Buffer.
 */
package unnamed

import java.io.EOFException
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset
import okio.Buffer
import okio.ByteString
import okio.Options
import okio.Source

/** A [Source] that exposes its internal [buffer]. */
interface BufferedSource : Source, ReadableByteChannel {

    val buffer: Buffer

    @Throws(EOFException::class)
    fun require(byteCount: Long)

    // Read and exhausted.

    fun readByte(): Byte

    fun readShort(): Short

    fun readInt(): Int

    fun readLong(): Long

    fun readDecimalLong(): Long

    fun exhausted(): Boolean

    // Skip

    fun skip(byteCount: Long)

    // Read bytes.

    @Throws(EOFException::class)
    fun readFully(sink: Buffer, byteCount: Long)

    @Throws(EOFException::class)
    fun readFully(sink: ByteArray)

    fun readByteArray(byteCount: Long): ByteArray

    // Byte strings.

    fun readByteString(byteCount: Long): ByteString

    fun select(options: Options): Int

    // String functions.

    @Throws(EOFException::class)
    fun readUtf8LineStrict(): String

    /**
     * Unlike the overload without a limit, this one returns a nullable String.
     */
    @Throws(EOFException::class)
    fun readUtf8LineStrict(limit: Long): String?

    fun readString(charset: Charset): String
}
