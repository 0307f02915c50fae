/*
 * Shows a weather card layered over the home screen's root view, filled with hourly and daily
 * forecast tiles from an AppComponent. The constructor inflates and attaches the layout, keeps the
 * card invisible until its first global layout, then binds both WeatherAdapters; refresh binds
 * again from the same component. On first layout the card is placed and revealed from the
 * component's visibleRect. Dismissal, by tapping outside or dragging, plays the reveal in reverse
 * and detaches the layout when that animation ends.
 */
package dralalio.launcher.weather

import android.animation.Animator
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.getThemeColor

import java.util.Locale

import unnamed.BaseDialog
import unnamed.WallpaperThemeManager

class WeatherDialog(
    launcher: LauncherActivity,
    activity: HomeActivity,
    private val weatherData: AppComponent
) : BaseDialog<AppComponent>(launcher, activity, weatherData), ViewTreeObserver.OnGlobalLayoutListener, ElasticDragDismissFrameLayout.ElasticDragDismissListener {

    /**
     * Inflated with attachToRoot false so the init block can add it itself; the recyclers, title,
     * button and elastic layout are all looked up inside this tree.
     */
    private val rootView = activity.layoutInflater.inflate(R.layout.dialog_weather, activity.rootView, false) as ViewGroup
    private val dialogView = rootView.findViewById<ViewGroup>(R.id.dialog)!!
    private val hourlyRecycler = rootView.findViewById<RecyclerView>(R.id.recycler_view_hourly)!!
    private val dailyRecycler = dialogView.findViewById<RecyclerView>(R.id.recycler_view_daily)!!
    private val titleView = dialogView.findViewById<TextView>(R.id.title_text_view)!!
    private val advancedButton = dialogView.findViewById<TextView>(R.id.advanced_button)!!
    private val elasticLayout = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)!!

    /**
     * The style is chosen from the wallpaper dark-mode flag, and this context supplies the
     * secondary color, the tile strings, the icons and the 24-hour check.
     */
    private val themedContext = ContextThemeWrapper(
        activity,
        if (WallpaperThemeManager.isDarkMode(activity)) R.style.weatherLight else R.style.weatherDark
    )

    private val locale = Locale.getDefault()
    private val secondaryColor = themedContext.getThemeColor(R.attr.onBackgroundSecondaryColor)

    private val hourlyAdapter = WeatherAdapter(R.layout.weather_tile_hourly)
    private val dailyAdapter = WeatherAdapter(R.layout.weather_tile_daily)

    init {
        activity.rootView.addView(rootView)
        // INVISIBLE rather than GONE, so the card is still measured and laid out and
        // createAnimator can read its height; onAnimationStart makes it visible.
        dialogView.visibility = View.INVISIBLE
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Only clicks that reach rootView itself close the dialog; children with their own click
        // handling consume theirs.
        rootView.setOnClickListener { dismiss() }

        hourlyRecycler.adapter = hourlyAdapter
        dailyRecycler.adapter = dailyAdapter

        titleView.run {
            // A missing or empty stored location name hides the title entirely instead of showing
            // a blank line.
            val locationName = launcher.preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)

            if (locationName.isNullOrEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                text = locationName
            }
        }

        advancedButton.setOnClickListener { weatherData.advancedClickListener.onClick(it) }

        elasticLayout.addListener(this)
        bindData()
    }

    private fun showError() {
        rootView.findViewById<View>(R.id.error_view)!!.visibility = View.VISIBLE

        advancedButton.visibility = View.GONE
        hourlyRecycler.visibility = View.GONE
    }

    /**
     * When both lists are empty only the error view is shown. Otherwise the daily list is hidden
     * just when it is empty, while the hourly recycler stays visible even with no hourly items.
     */
    private fun bindData() {
        val hourlyForecast = weatherData.hourlyForecast
        val dailyForecast = weatherData.dailyForecast

        if (hourlyForecast.isEmpty() && dailyForecast.isEmpty()) {
            showError()
        } else {
            dailyRecycler.visibility = if (dailyForecast.isEmpty()) View.GONE else View.VISIBLE
            hourlyAdapter.setItems(createHourlyItems(weatherData.hourlyForecast))
            dailyAdapter.setItems(createDailyItems(weatherData.dailyForecast))
        }
    }

    override fun refresh() {
        bindData()
    }

    /**
     * The listener is removed first so later layout passes, including the one caused by the margin
     * change below, do not build and start another entrance animation.
     */
    override fun onGlobalLayout() {
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // The end margin is only applied once the activity root has completed a layout.
        if (activity.rootView.isLaidOut) {
            val view = dialogView
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                setMarginEnd(view.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin))
            }
        }

        val animator = createAnimator()
        animator.duration = 300L
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {

            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationStart(animator: Animator) {
                dialogView.visibility = View.VISIBLE
            }
        })

        // Start the animation on the next message loop iteration.
        Handler().post { animator.start() }
    }

    /**
     * Removing the drag listener keeps drag callbacks from calling dismiss again while the exit
     * animation runs; the view is detached only in onAnimationEnd, after the reverse reveal.
     */
    override fun onDismissStart() {
        super.onDismissStart()

        elasticLayout.removeListener(this)

        val animator = createAnimator(true)
        animator.duration = 250
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                activity.rootView.removeView(rootView)
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationStart(animator: Animator) {

            }
        })
        animator.start()
    }

    /**
     * A completed drag goes through dismiss(), the same path as a tap outside.
     */
    override fun onDragDismissed() {
        dismiss()
    }

    override fun onDragReleased() {

    }

    override fun onDragProgress(deltaX: Float, deltaY: Float, topRefreshProgress: Float, scale: Float) {

    }

    /**
     * The target top is converted from screen to root-relative coordinates, and the card's y is
     * set before its screen position is read, so the reveal centre is relative to the moved card.
     * For example, bounds centred at (540, 300) with the card at screen (40, 200) give a centre of
     * (500, 100).
     */
    private fun createAnimator(reverse: Boolean = false): Animator {
        val bounds = weatherData.visibleRect

        val loc = IntArray(2)
        rootView.getLocationOnScreen(loc)
        val y = host.layoutInfo.getY(bounds.top - loc[1], dialogView.height)

        val dialogLoc = IntArray(2)
        dialogView.y = y.toFloat()
        dialogView.getLocationOnScreen(dialogLoc)
        return ViewUtils.Reveal.createRevealAnimator(dialogView, bounds.centerX() - dialogLoc[0], bounds.centerY() - dialogLoc[1], reverse)
    }

    /**
     * The first day is labelled with the "today" string and the others with the locale's full
     * weekday name. Each temperature reads "min / max", with only the max drawn in the secondary
     * color.
     */
    private fun createDailyItems(list: List<DailyWeatherDataPoint>): Array<WeatherAdapter.TileItem> {
        val dailyPattern = DateFormat.getBestDateTimePattern(locale, "EEEE")

        return Array(list.size) { i ->
            val item = list[i]

            val dayTemp = SpannableStringBuilder().apply {
                append(WeatherProvider.formatTemperature(item.minTemp))
                append(" / ")
                append(WeatherProvider.formatTemperature(item.maxTemp), ForegroundColorSpan(secondaryColor), 0)
            }
            // A null icon yields a tile with no drawable rather than a default image.
            WeatherAdapter.TileItem(item.time, dayTemp, if (i == 0) themedContext.getString(R.string.weather_dialog_today) else DateFormat.format(dailyPattern, item.time), item.icon?.let { themedContext.getDrawable(WeatherProvider.getDailyIconResId(it)) })
        }
    }

    private fun createHourlyItems(list: List<HourlyWeatherDataPoint>): Array<WeatherAdapter.TileItem> {
        // The skeleton "H" or "hh" follows the device's 24-hour setting, and
        // getBestDateTimePattern adapts it to the locale, for example adding an AM/PM marker in
        // 12-hour locales.
        val hourlyPattern = DateFormat.getBestDateTimePattern(locale, if (DateFormat.is24HourFormat(themedContext)) "H" else "hh")

        return Array(list.size) { i ->
            val item = list[i]

            val temperature = WeatherProvider.formatTemperature(item.temperature)
            val precipitation = WeatherProvider.formatPrecipitation(item.precipitation)
            val hourTemp = SpannableStringBuilder().apply {
                append(temperature)

                // Precipitation is appended, after a space and in the secondary color, only when
                // formatPrecipitation returns non-null. Otherwise the tile shows the temperature
                // alone.
                if (precipitation != null) {
                    append(' ')
                    append(precipitation, ForegroundColorSpan(secondaryColor), 0)
                }
            }

            // The first hourly tile is labelled with the "now" string instead of its formatted
            // hour.
            WeatherAdapter.TileItem(item.time, hourTemp, if (i == 0) themedContext.getString(R.string.weather_dialog_now) else DateFormat.format(hourlyPattern, item.time), item.icon?.let { themedContext.getDrawable(WeatherProvider.getHourlyIconResId(it)) })
        }
    }
}
