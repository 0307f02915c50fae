package dralalio.launcher.weather

import android.graphics.Rect
import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import unnamed.ScreenItem

/**
 * Model of the weather dialog: the forecast lists it shows, the on-screen bounds of the weather
 * glance it is revealed from, and the handler of its "advanced" button.
 */
class AppComponent(
    launcher: LauncherActivity,
    val hourlyForecast: List<HourlyWeatherDataPoint>,
    val dailyForecast: List<DailyWeatherDataPoint>,
    val visibleRect: Rect,
    val advancedClickListener: View.OnClickListener,
) : ScreenItem(launcher) {

    /**
     * Each call builds a new dialog bound to this model.
     */
    override fun createItem(activity: HomeActivity): WeatherDialog = WeatherDialog(core, activity, this)
}
