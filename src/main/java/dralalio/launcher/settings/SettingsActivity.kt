/*
 * Acts as the screen for the launcher's shared settings controller. onCreate must run first: it
 * fetches the launcher, applies its settings theme and attaches the controller's adapter to the
 * list. It then observes two LiveData streams: upgrade actions open the purchase screen, and
 * pending row keys are routed by onPendingKey to the font picker, the Google check or the
 * analytics dialog. Back and up first walk out of open sub-screens. The launcher's settings are
 * released only when the activity is finishing.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.HomeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppearancePreferences
import unnamed.SettingsAction

/**
 * Shows the component's settings list ([LauncherActivity.settingsController]) and acts on what its rows
 * hand over: the pro upgrade, the font file to import, the Google button and analytics choices.
 * The settings are released when the screen is closed.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var launcher: LauncherActivity
    private lateinit var controller: SettingsController

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, so the window and the inflated layout take
        // the settings theme.
        launcher = LauncherApplication.getLauncher(this)
        setTheme(launcher.themeManager.settingsTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        controller = launcher.settingsController

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val adapter = controller.preferencesAdapter
        ActivityCompat.requireViewById<RecyclerView>(this, R.id.settings_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@SettingsActivity)
            this.adapter = adapter
        }
        // A group shows its own title while it is open.
        adapter.onScreenChangeListener = object : PreferencesAdapter.OnScreenChangeListener {
            override fun onScreenChanged(screen: PreferenceScreen, subScreen: Boolean) {
                title = when {
                    !subScreen -> getString(R.string.settings_title)
                    // -1 means the screen has no title resource, so its plain title string is used
                    // instead.
                    screen.titleRes != -1 -> getString(screen.titleRes)
                    else -> screen.title
                }
            }
        }
        // The root screen is shown first, so it starts with the main settings title.
        title = getString(R.string.settings_title)

        // Observing with this activity as lifecycle owner delivers actions only while the screen
        // is active; any action other than the pro upgrade is ignored.
        controller.upgradeHandler.observe(this, Observer { action ->
            when (action) {
                SettingsAction.LAUNCH_PRO_UPGRADE -> PurchaseProActivity.start(launcher, this)
                else -> {}
            }
        })
        // Each key a row hands over is routed once by onPendingKey; keys it does not list do
        // nothing.
        controller.pendingKeys.observe(this, Observer { key -> onPendingKey(key) })
    }

    private fun onPendingKey(key: String) {
        when (key) {
            AppearancePreferences.KEY_FONT -> chooseFont()
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                if (!HomeUtil.isGoogleSearchAvailable(this)) {
                    Toast.makeText(this, R.string.google_button_unavailable, Toast.LENGTH_LONG).show()
                }
            }
            "key_analytics" -> showAnalyticsDialog()
        }
    }

    /** Imports a font file, or offers to reset the font when one is set already. */
    private fun chooseFont() {
        val fonts = launcher.fontManager
        // With no custom font there is nothing to reset, so the picker opens directly; otherwise a
        // dialog shows the current font name and offers to choose another or reset.
        if (!fonts.hasCustomFont) {
            pickFont()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pref_custom_font)
            .setMessage(fonts.fontName)
            .setPositiveButton(R.string.font_choose) { _, _ -> pickFont() }
            .setNegativeButton(R.string.font_reset) { _, _ ->
                fonts.resetFont()
                // The row summary is refreshed so it shows the default font again.
                controller.appearancePrefs.updateFontSummary()
            }
            .show()
    }

    @Suppress("DEPRECATION")
    private fun pickFont() {
        // If no app can handle the pick intent, a toast is shown instead of letting the exception
        // escape.
        try {
            startActivityForResult(launcher.fontManager.createPickFontIntent(), REQUEST_PICK_FONT)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results for other requests, cancelled picks and results without a URI are ignored.
        if (requestCode != REQUEST_PICK_FONT || resultCode != RESULT_OK || uri == null) return
        // The import runs on the IO dispatcher so the file is read off the calling thread. The
        // summary update or the failure toast then runs back in the launcher's coroutine context.
        launcher.launch {
            val imported = withContext(Dispatchers.IO) { launcher.fontManager.importFont(uri) }
            if (imported) {
                controller.appearancePrefs.updateFontSummary()
            } else {
                Toast.makeText(this@SettingsActivity, R.string.font_import_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Lets the user allow or refuse sending usage events. */
    private fun showAnalyticsDialog() {
        // Each button stores its choice under KEY_ANALYTICS; dismissing the dialog without a
        // button leaves the stored value unchanged.
        val preferences = launcher.preferences
        AlertDialog.Builder(this)
            .setTitle(R.string.pref_analytics)
            .setMessage(R.string.pref_analytics_message)
            .setPositiveButton(R.string.analytics_allow) { _, _ ->
                preferences.edit().putBoolean(KEY_ANALYTICS, true).apply()
            }
            .setNegativeButton(R.string.analytics_deny) { _, _ ->
                preferences.edit().putBoolean(KEY_ANALYTICS, false).apply()
            }
            .show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like back, so it leaves an open sub-screen before it closes the
        // activity.
        onBackPressed()
        return true
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // goBack returns false only at the root screen; then the normal back handling closes the
        // activity.
        if (!controller.preferencesAdapter.goBack()) {
            super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the close uses these slide animations.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is recreated, for example on rotation, so the
        // settings survive that and are released only on a real close.
        if (isFinishing) {
            launcher.releaseSettings()
        }
    }

    companion object {
        private const val REQUEST_PICK_FONT = 4201
        /**
         * Public, so code outside this screen can read the analytics choice under the same key.
         */
        const val KEY_ANALYTICS = "dralalio.launcher.key.ANALYTICS_ENABLED"
    }
}
