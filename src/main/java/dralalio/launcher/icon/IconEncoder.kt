package dralalio.launcher.icon

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Turns an icon bitmap into the bytes that are stored for it. */
object IconEncoder {

    /** PNG bytes of the bitmap, or null when it cannot be compressed. */
    fun encode(bitmap: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream(bitmap.width * bitmap.height)
        return try {
            // PNG is lossless, so the quality of 100 has no effect.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray() else null
        } catch (e: Exception) {
            null
        }
    }
}
