package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewUtils2
import unnamed.ElevationHelper

/**
 * Scrollbar handle that is display during scrolling. It can display numbers, characters or drawables located in ScrollSection
 */
class ScrollbarHandle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Return currently displayed section
     */
    /**
     * Set currently displayed section. Setting null hides the handle; setting a section while none was set shows the
     * handle and fades it in
     */
    var currentSection: ScrollSection? = null
        set(value) {
            // Identity comparison, so an equal but distinct section is still stored; invalidate
            // below runs on every assignment either way.
            if (field !== value) {
                if (value == null) {
                    visibility = View.INVISIBLE
                } else if (field == null) {
                    visibility = View.VISIBLE
                    // The fade runs only on a change from no section to a section, so switching
                    // between sections while visible keeps the current alpha.
                    fadeAnimator.start()
                }

                field = value
            }

            invalidate()
        }

    /**
     * Return ScrollCallback
     */
    /**
     * Set ScrollCallback. This callback's resources are used to display the sections. It has to be set first in order to
     * display correctly
     * @param scrollManager Scroll callback
     */
    var scrollManager: ScrollCallback? = null
    private var handleTop = 0f
    private var handleLeft = 0f
    private val textBounds = Rect()
    private var paint: Paint
    private val fadeAnimator: ValueAnimator
    private var handleSize: Float = 0.toFloat()

    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.textSize = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_text_size).toFloat()
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = LauncherApplication.getLauncher(context).fontManager.getTypefaceOrDefault()

        fadeAnimator = ValueAnimator.ofFloat(0f, 1f)

        setBackgroundResource(R.drawable.circle_dark_white)
        visibility = View.INVISIBLE

        val resources = context.resources
        val elevation = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_elevation).toFloat()

        val fontMetrics = paint.fontMetrics
        // The drawable square is 80% of the text line height; with ascent -40 and descent 10 that
        // is 50 * 0.8 = 40 px.
        handleSize = (fontMetrics.descent - fontMetrics.ascent) * 0.80f

        fadeAnimator.duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
        // Alpha follows the animated fraction, so each fade restarts from fully transparent.
        fadeAnimator.addUpdateListener { animation -> alpha = animation.animatedFraction }

        // Set handle's elevation
        ElevationHelper.setElevation(this, elevation)
    }

    /**
     * Set handle colors
     * @param colorBackground Background color
     * @param colorText Text color
     */
    fun setColors(colorBackground: Int, colorText: Int) {
        ViewUtils2.applyStyle(colorBackground, this)
        paint.setColor(colorText)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Return if no section selected
        val current = currentSection ?: return

        if (current.type == 3) {
            // This cast throws if a section of this type carries non-String text.
            val text = current.text as String

            // textBounds is reused as scratch: first it holds the clip rectangle, then it is
            // overwritten by the measured text bounds.
            canvas.getClipBounds(textBounds)
            val clipHeight = textBounds.height()
            val clipWidth = textBounds.width()

            paint.getTextBounds(text, 0, text.length, textBounds)

            val textX = clipWidth / 2f - textBounds.width() / 2f - textBounds.left
            val textY = clipHeight / 2f + textBounds.height() / 2f - textBounds.bottom

            canvas.drawText(text, textX, textY, paint)
        } else {
            // Drawable sections need the callback's resources; until scrollManager is set nothing
            // is drawn for them.
            val manager = scrollManager ?: return
            val drawable = current.toDrawable(manager)
            // Centers the square in the view, one pixel left; a width of 60 with size 40 gives 10
            // - 1 = 9.
            handleLeft = (width.toFloat() - handleSize) / 2f - 1f
            handleTop = (height.toFloat() - handleSize) / 2f

            drawable.setBounds(handleLeft.toInt(), handleTop.toInt(), (handleLeft + handleSize).toInt(), (handleTop + handleSize).toInt())
            drawable.draw(canvas)
        }
    }

    /**
     * Returning false lets alpha changes during the fade skip an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    companion object
}
