package dralalio.launcher.icon

import android.graphics.BitmapFactory

/** Turns stored icon bytes (see [IconEncoder]) back into a drawable. */
object IconDecoder {

    /** The icon drawn from the bytes, or null when they hold no image. */
    fun decode(bytes: ByteArray): ScaledBitmapDrawable? {
        // decodeByteArray gives null for bytes that hold no image.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return ScaledBitmapDrawable(bitmap)
    }
}
