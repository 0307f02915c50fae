/*
 * Draws one character centered on a CircleDrawable circle. updateGeometry computes the text size
 * and baseline origin from the new rect, and draw uses these cached values, which stay 0 until
 * updateGeometry has run.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import dralalio.launcher.R

import unnamed.getColorCompat

/** Letter drawable. */
class LetterIconDrawable(
    context: Context,
    c: Char,
    textColor: Int = context.getColorCompat(R.color.on_background_light),
    backgroundColor: Int = context.getColorCompat(R.color.grey_100)
) : CircleDrawable(context, backgroundColor) {
    private val textPaint = Paint().apply {
        color = textColor
        isAntiAlias = true
    }
    private val text = c.toString()
    private var textX = 0f
    private var textY = 0f

    override fun updateGeometry(rect: Rect) {
        super.updateGeometry(rect)
        textPaint.textSize = rect.width() * (2 / 3f)
        textX = centerX - textPaint.measureText(text) / 2
        // Ascent is negative and descent positive, so subtracting half their sum centers the glyph
        // box vertically; for ascent -30 and descent 8 the baseline is centerY + 11.
        textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawText(text, textX, textY, textPaint)
    }
}
