/*
 * Runs the launcher's home screen: it inflates the root layout, builds the icon grid with its fast
 * scrollbar, floating action button, toolbar with search field and top and bottom scrims, then
 * ties them to a shared launcher component taken from the application. Most UI state arrives
 * through LiveData observers set up in `observeViewModels` and `setupToolbar`, while lifecycle,
 * intent, back, permission and activity-result events are forwarded to the component's
 * controllers. Window insets flow from `onApplyWindowInsets` into `homeLayout`, and
 * `updateInsetsLayout` turns them into guideline offsets, scrim heights, scrollbar insets and
 * padding, but only after the first global layout has set `layoutReady`. The `destroyed` flag, set
 * in `onDestroy`, guards listeners, animations and delayed callbacks that can still fire
 * afterwards. Search input is routed by the current screen id, and a submitted query starting with
 * '/' is tried as a command before the normal submit action.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity as Launcher
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationAccessHelper
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.FastScroller
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.ActivityResults
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.Interpolators
import dralalio.launcher.util.KustomScreenBroadcaster
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.ResourceUtils
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.ThemeUtils
import dralalio.launcher.util.UsageDumper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.BaseDialog
import unnamed.EasterEggDialog
import unnamed.FabTouchListener
import unnamed.HomeSearchController
import unnamed.IconPackGridController
import unnamed.InfoTestScreen
import unnamed.Onboarding
import unnamed.PurchaseModel as PurchaseManager
import androidx.appcompat.content.res.AppCompatResources
import unnamed.KeyboardController
import unnamed.ScreenItem
import unnamed.CustomIconPicker
import unnamed.SearchScreen
import unnamed.SelectCustomIconScreen
import unnamed.logException

/**
 * Besides being an activity, it listens for global layout, window insets, purchase-state changes,
 * preference changes and root-view layout changes, and registers itself for each of these on its
 * own views or the component.
 */
class HomeActivity : LauncherActivity(), ViewTreeObserver.OnGlobalLayoutListener,
    View.OnApplyWindowInsetsListener, PurchaseManager.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener, View.OnLayoutChangeListener {

    companion object {}

    /**
     * Created at the end of `setupRootView`; `onCreate` reads its scrollbar right after, so that
     * call must come first.
     */
    lateinit var scrollController: IconPackGridController
    lateinit var launcherComponent: Launcher
    private lateinit var toolbar: Toolbar
    /**
     * The toolbar state last requested through `setToolbarVisible`, not the view's actual
     * visibility; `updateScrollViewClip` reads it to decide whether to clip the list.
     */
    private var toolbarVisible = false
    lateinit var scrollbarController: FastScroller
    private lateinit var homeLayout: LayoutInfo
    private lateinit var searchView: CustomSearchView
    private lateinit var guidelineTop: Guideline
    /**
     * Set in `onDestroy` and checked by click, focus, query, animation and result callbacks that
     * can still run after the activity is torn down.
     */
    private var destroyed = false
    lateinit var rootView: ViewGroup
    private lateinit var overflowIcon: Drawable
    private lateinit var fab: FloatingActionButton
    private lateinit var scrollView: ScrollbarView
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var guidelineBottom: Guideline
    lateinit var keyboardController: KeyboardController
    private lateinit var scrollbarHandle: ScrollbarHandle
    /**
     * Stays false until the first `onGlobalLayout`; inset and layout-change handlers skip
     * `updateInsetsLayout` until then, so that pass uses measured sizes such as `rootView.height`
     * and `scrollView.width`.
     */
    private var layoutReady = false
    private lateinit var navigationIcon: Drawable
    private lateinit var scrimTop: View
    var currentScreen: BaseDialog<out ScreenItem>? = null
    private lateinit var screenController: HomeSearchController
    private lateinit var toolbarText: TextView
    private lateinit var scrimBottom: View
    /**
     * Updated in `onWindowFocusChanged` and read by `onNewIntent` to tell whether Home was pressed
     * while this screen was already in front.
     */
    private var hasWindowFocus = false

    /**
     * Null while the decor view has not been created, because `peekDecorView` does not create it;
     * callers use `?.let` and skip their work in that case.
     */
    val currentWindowToken: IBinder?
        get() = getWindowToken()

    override fun onCreate(savedInstanceState: Bundle?) {
        // These three steps run before `super.onCreate`, so the component already points at this
        // activity and its scope is attached when the base class's `onCreate` runs.
        launcherComponent = LauncherApplication.getLauncher(this)
        launcherComponent.mainActivity = this
        launcherComponent.scopeHolder.attach(launcherComponent.lifecycleHelper)

        super.onCreate(savedInstanceState)

        ThemeUtils.init(resources)

        // The orientation lock comes from a boolean resource and is applied before any content is
        // set.
        setRotationAllowed(resources.getBoolean(R.bool.allow_rotation))
        // The theme is set before `setContentView`, so the inflated views pick up the launcher's
        // chosen theme.
        setTheme(launcherComponent.themeManager.theme)
        setContentView(R.layout.activity_home)

        homeLayout = launcherComponent.layoutInfo
        screenController = launcherComponent.panelController

        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as
                InputMethodManager

        // Finds every view and creates `scrollController`; the lines that follow depend on both.
        setupRootView()

        scrollbarController = scrollController.scrollbar
        keyboardController = KeyboardController(launcherComponent, rootView)

        homeLayout.attach(scrollbarController, false)

        // Insets, layout changes and the first global layout all end up in `updateInsetsLayout`;
        // the global-layout listener removes itself on its first call.
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        observeViewModels()

        launcherComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        launcherComponent.shortcutHelper.attach(this, false)

        updateStatusBar()

        screenController.onCreateScreen()
    }

    override fun onStart() {
        super.onStart()

        screenController.onStart(this)

        // The theme manager gets the window token here and again in `onGlobalLayout`, because the
        // token may still be null at this point.
        currentWindowToken?.let { launcherComponent.themeManager.onWindowToken(it) }
    }

    override fun onStop() {
        super.onStop()

        screenController.onStop()
    }

    override fun onPause() {
        // The screen state is sent before `super.onPause`.
        KustomScreenBroadcaster.sendScreenState(launcherComponent.context, null)

        super.onPause()

        screenController.onPause()
        launcherComponent.lifecycleHelper.onPause()
    }

    /**
     * Listeners and controllers are released here; `destroyed` is set first so that callbacks
     * still queued see it.
     */
    override fun onDestroy() {
        super.onDestroy()

        destroyed = true

        scrollController.detach()
        keyboardController.dispose()
        launcherComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        launcherComponent.shortcutHelper.removeListener(this)

        homeLayout.dispose(scrollbarController)
        screenController.onDestroyScreen()
        // The identity check leaves the component alone when a newer instance has already
        // registered itself as `mainActivity` in its own `onCreate`.
        if (launcherComponent.mainActivity === this) {
            launcherComponent.mainActivity = null
            launcherComponent.scopeHolder.detach(launcherComponent.lifecycleHelper)
        }
    }

    override fun onResume() {
        super.onResume()

        launcherComponent.lifecycleHelper.onResume()
        screenController.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        hasWindowFocus = hasFocus
        if (hasFocus) {
            screenController.onFocusChanged()
        }
    }

    /**
     * Only ACTION_MAIN intents are forwarded. For example, focus held and no BROUGHT_TO_FRONT flag
     * gives `alreadyOnTop = true`, while either missing focus or that flag gives false.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Intent.ACTION_MAIN == intent.action) {
            // Home was pressed while the launcher already had focus and was not just brought to front
            val alreadyOnTop = hasWindowFocus &&
                    (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            screenController.onNewIntent(this, alreadyOnTop)
        }
    }

    /**
     * Removes itself before anything else, so it runs once even when the activity is already
     * destroyed; `layoutReady` is set in both cases.
     */
    override fun onGlobalLayout() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true
        if (destroyed) {
            return
        }

        updateInsetsLayout()
        currentWindowToken?.let { launcherComponent.themeManager.onWindowToken(it) }
    }

    override fun onBackPressed() {
        screenController.onBack()
    }

    /**
     * Ignored until the first global layout has run.
     */
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (!layoutReady) {
            return
        }

        // Check whether the root view's vertical bounds have changed.
        if (oldTop != top || oldBottom != bottom) {
            // Only vertical changes matter, since the guidelines and scrims depend on top and
            // bottom; a width-only change, such as 1080 to 1200 with the same top and bottom, does
            // nothing here.
            updateInsetsLayout()
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        if (!destroyed) {
            // `homeLayout.applyInsets` stores the insets, and the layout is only redone when it
            // returns true and the first layout has happened; before that, `onGlobalLayout`
            // applies the stored values.
            if (homeLayout.applyInsets(insets) && layoutReady) {
                updateInsetsLayout()
            }
        }

        // The insets are returned unchanged, so they are not consumed here.
        return insets
    }

    /**
     * Only the hide-status-bar key is handled; every other key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when {
            key == "dralalio.launcher.key.HIDE_STATUS_BAR"
            -> updateStatusBar()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        ActivityResults.onRequestPermissionsResult(this, launcherComponent, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (destroyed) {
            return
        }

        // The result goes first to the widget host, then to tasks, then to the general handler;
        // the first one that returns true ends the chain.
        if (launcherComponent.widgetHost.onActivityResult(this, requestCode, resultCode, data)) {
            return
        }

        if (launcherComponent.tasks.onActivityResult(this, requestCode, resultCode, data)) {
            return
        }

        ActivityResults.onActivityResult(launcherComponent, this, requestCode, resultCode, data)
    }

    override fun onPurchaseStateChanged(state: PurchaseManager.State) {
        // Hiding the status bar requires the pro state, so any purchase change re-checks it.
        updateStatusBar()
    }

    @Suppress("DEPRECATION")
    override fun getExtraSystemUiFlags(): Int {
        // Lets content lay out behind the navigation bar; the bottom inset is then taken up by the
        // bottom guideline, the bottom scrim and the list padding.
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    private fun getWindowToken(): IBinder? {
        return window.peekDecorView()?.windowToken
    }

    private fun hideKeyboard() {
        getWindowToken()?.let { windowToken ->
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * With `deferred`, hiding is queued as a coroutine on the main dispatcher rather than run
     * inline; in both cases nothing happens when there is no window token.
     */
    fun closeKeyboard(deferred: Boolean) {
        if (deferred) {
            launch(Dispatchers.Main) {
                hideKeyboard()
            }
        } else {
            hideKeyboard()
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle; most of them ignore null values,
     * except the keyboard observers, which pass the value through.
     */
    private fun observeViewModels() {
        val scrollbarModel = launcherComponent.scrollbarController
        scrollbarModel.sections.observe(this, Observer {
            if (it != null) {
                scrollbarController.setSections(it)
            }
        })
        scrollbarModel.visible.observe(this, Observer {
            if (it != null) {
                scrollbarController.setVisible(it)
            }
        })

        val keyboardModel = launcherComponent.keyboardModel
        keyboardModel.isShown.observe(this, Observer {
            keyboardController.setShown(it)
        })
        keyboardModel.isEnabled.observe(this, Observer {
            keyboardController.setEnabled(it)
        })

        launcherComponent.settingsStore.showSettingsHint.observe(this, Observer {
            if (it != null) {
                scrollbarController.setSettingsHintVisible(it)
            }
        })

        val toolbarModel = launcherComponent.resourceProvider
        // A null title hides the toolbar and keeps the old text, while any non-null title is set
        // and shows it.
        toolbarModel.title.observe(this, Observer {
            val hasTitle = it != null
            if (hasTitle) {
                toolbarText.text = it
            }
            setToolbarVisible(hasTitle)
        })
        toolbarModel.searchVisible.observe(this, Observer {
            // A null value counts as hidden.
            searchView.visibility = if (it ?: false) View.VISIBLE else View.GONE
        })
        toolbarModel.showBack.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(it)
                actionBar.setHomeButtonEnabled(it)
            }
        })
        // There are four cases: old and new icon means the button hides and shows again once
        // hidden; old icon only means it hides; new icon only means it shows; neither means it
        // hides. The new drawable is set before any of these steps.
        toolbarModel.fabIcon.observe(this, Observer {
            val drawable = it?.drawable
            val hadIcon = fab.drawable != null
            val hasIcon = drawable != null
            fab.setImageDrawable(drawable)
            if (hadIcon) {
                if (hasIcon) {
                    // Swap icons by hiding the button and showing it again once hidden
                    fab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                        override fun onHidden(button: FloatingActionButton) {
                            try {
                                // Runs after the hide animation, so it re-checks `destroyed` and
                                // whether the FAB should still be visible; any exception is logged
                                // instead of being thrown from the callback.
                                if (!destroyed && toolbarModel.isFabVisible()) {
                                    fab.show()
                                }
                            } catch (e: Exception) {
                                logException(e)
                            }
                        }
                    })
                } else {
                    fab.hide()
                }
            } else {
                if (hasIcon) {
                    fab.show()
                } else {
                    fab.hide()
                }
            }
        })

        // Every themed part is recoloured from one colors object: toolbar, title, both toolbar
        // icons, search field, scrollbar and FAB.
        launcherComponent.themeManager.colorsLiveData.observe(this, Observer {
            if (it != null) {
                ThemeUtils.tintToolbar(it.primaryColor, toolbar)
                toolbarText.setTextColor(it.textColor)
                DrawableCompat.setTint(navigationIcon, it.textColor)
                DrawableCompat.setTint(overflowIcon, it.textColor)
                searchView.setColors(it.accentColor, it.textColor)
                scrollbarController.setColors(it.primaryColor, it.textColor)
                launcherComponent.resourceProvider.applyFabColors(fab, it.accentColor, it.primaryColor)
            }
        })

        launcherComponent.settingsStore.alternateLayout.observe(this, Observer {
            if (it != null) {
                scrollController.setGridMode(it)
            }
        })

        // These attach calls come after all observers have been registered.
        launcherComponent.settingsStore.attach(this)
        launcherComponent.screenManager.attach(this)
    }

    /**
     * Turns the stored insets into view geometry. For example, with density 2.0, top inset 24 and
     * bottom inset 48, the bottom scrim is 16 + 48 = 64, the top scrim is 60 and the scrollbar top
     * inset is 36, unless the minimum scrim heights are larger.
     */
    private fun updateInsetsLayout() {
        val topInset = homeLayout.topInset
        val bottomInset = homeLayout.bottomInset

        val topParams = guidelineTop.layoutParams as ConstraintLayout.LayoutParams
        // The layout params are written back only when a value changed, since assigning
        // `layoutParams` requests a new layout.
        if (topParams.guideBegin != topInset) {
            topParams.guideBegin = homeLayout.topInset
            guidelineTop.layoutParams = topParams
        }
        val bottomParams = guidelineBottom.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != bottomInset) {
            bottomParams.guideEnd = homeLayout.bottomInset
            guidelineBottom.layoutParams = bottomParams
        }

        val bottomScrimHeight = ((homeLayout.density * 8.0f).toInt() + bottomInset)
            .coerceAtLeast(homeLayout.minBottomScrimHeight)
        // The top scrim is 2.5 times the top inset, but never below `minTopScrimHeight`.
        val topScrimHeight = (topInset * 2.5).toInt().coerceAtLeast(homeLayout.minTopScrimHeight)

        // The list is padded by the top inset and by the bottom scrim height, even when the bottom
        // scrim view is hidden.
        scrollController.setVerticalPadding(topInset, bottomScrimHeight)

        val topScrimParams = scrimTop.layoutParams
        topScrimParams.height = topScrimHeight
        scrimTop.layoutParams = topScrimParams

        // Only navigation bars taller than a gesture bar get a bottom scrim
        val tallNavBar = bottomInset > ResourceUtils.getDimensionPx(this, R.dimen.max_gesture_nav_bar_size)
        scrimBottom.visibility = if (tallNavBar) View.VISIBLE else View.GONE
        if (tallNavBar) {
            val bottomScrimParams = scrimBottom.layoutParams
            bottomScrimParams.height = bottomScrimHeight
            scrimBottom.layoutParams = bottomScrimParams
        }

        // The scrollbar's bottom inset is the scrim height only when the bottom scrim is shown,
        // otherwise 0.
        scrollView.setScrollbarInsets((topInset * 1.5f).toInt(), if (tallNavBar) bottomScrimHeight else 0)

        homeLayout.setRootHeight(rootView.height)

        val toolbarParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        // The toolbar height is derived from `homeLayout`'s toolbar bounds after `setRootHeight`
        // has run.
        toolbarParams.height = homeLayout.toolbarBottom - homeLayout.toolbarTop
        toolbar.layoutParams = toolbarParams

        // The clip is recomputed after the padding and size changes, and the root is then laid out
        // and redrawn.
        updateScrollViewClip()
        rootView.requestLayout()
        rootView.invalidate()
    }

    private fun setRotationAllowed(allowRotation: Boolean) {
        // NOSENSOR ignores the rotation sensor, while UNSPECIFIED leaves the choice to the system.
        requestedOrientation = if (allowRotation) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
    }

    fun openSettings() {
        // Only the first opening hides the settings hint and stores the flag; the analytics event
        // and the slide transition happen on every call.
        if (!launcherComponent.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            launcherComponent.settingsStore.showSettingsHint.setValue(false)
            launcherComponent.preferences.edit().putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true).apply()
        }
        launcherComponent.analytics.logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    fun openPurchasePro() {
        PurchaseProActivity.start(launcherComponent, this)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupRootView() {
        rootView = findViewById(R.id.root_view)

        scrollView = rootView.findViewById(R.id.scroll_view)

        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)

        val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        guidelineTop = rootView.findViewById(R.id.guideline_top)
        guidelineBottom = rootView.findViewById(R.id.guideline_bottom)
        toolbar = rootView.findViewById(R.id.toolbar)
        searchView = toolbar.findViewById(R.id.toolbar_search_view)

        // Only upward flings and long presses on the FAB do anything; every other gesture returns
        // false or does nothing.
        val gestureListener = object : GestureDetector.OnGestureListener {

            // An upward fling that is mostly vertical
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float,
                velocityY: Float) = velocityY < 0
                        && -velocityY > Math.abs(velocityX)
                        && !destroyed
                        && launcherComponent.lifecycleHelper.onSwipeUp()

            override fun onLongPress(e: MotionEvent) {
                launcherComponent.lifecycleHelper.onLongPress()
            }

            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float,
                distanceY: Float): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }
        }

        // Touches on the FAB go to this gesture helper, and the click listener below handles plain
        // taps separately.
        val fabTouchListener = FabTouchListener(this, gestureListener)
        fabTouchListener.enabled = true

        fab.setOnClickListener {
            if (!destroyed) {
                launcherComponent.lifecycleHelper.onFabClick()
            }
        }

        fab.setOnTouchListener { _, event -> fabTouchListener.onTouchEvent(event) }

        scrimBottom = rootView.findViewById(R.id.scrim_view_bottom)
        scrimTop = rootView.findViewById(R.id.scrim_view_top)
        setScrimClip(scrimTop, scrimBottom)

        setupToolbar()

        // Built last, once the scroll view, scrollbar handle and toolbar are all set up.
        scrollController = IconPackGridController(launcherComponent, recyclerView, scrollView,
            scrollbarHandle, toolbar)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)

        // The toolbar was just installed as the action bar, so a null here throws and stops
        // creation.
        val actionBar = supportActionBar ?: throw RuntimeException()

        // Both icons are wrapped so that the colors observer can tint them later with
        // `DrawableCompat.setTint`.
        navigationIcon = ThemeUtils.wrap(AppCompatResources.getDrawable(this,
            R.drawable.ic_arrow_back_white_24dp)!!)
        overflowIcon = ThemeUtils.wrap(AppCompatResources.getDrawable(this,
            R.drawable.ic_more_vert_white_24dp)!!)

        actionBar.setHomeAsUpIndicator(navigationIcon)

        toolbar.overflowIcon = overflowIcon
        // The toolbar arrow takes the same back path as `onBackPressed`.
        toolbar.setNavigationOnClickListener {
            if (!destroyed) {
                screenController.onBack()
            }
        }

        toolbarText = findViewById(R.id.toolbar_text)

        // Screen types: 1 home, 5 search, 11 select custom icon, 12 search custom icons
        searchView.setOnQueryTextFocusChangeListener({ _: View, hasFocus: Boolean ->
            if (!destroyed) {
                // Gaining focus starts icon loading on screen 11 or opens search from screen 1.
                // Losing focus closes search on screens 5 and 12 only when no transition is
                // running and the query is empty.
                launcherComponent.searchBar.isFocused = hasFocus
                if (hasFocus) {
                    if (launcherComponent.lifecycleHelper.stateId == 11) {
                        (launcherComponent.lifecycleHelper.state as SelectCustomIconScreen)
                            .startLoadingIcons()
                    } else if (launcherComponent.lifecycleHelper.stateId == 1) {
                        launcherComponent.lifecycleHelper.showSearchScreen()
                    }
                } else if (!launcherComponent.lifecycleHelper.isTransitioning()) {
                    if (launcherComponent.lifecycleHelper.stateId == 5) {
                        if ((launcherComponent.lifecycleHelper.state as SearchScreen).isQueryEmpty()) {
                            screenController.hideSearch()
                        }
                    } else if (launcherComponent.lifecycleHelper.stateId == 12) {
                        if ((launcherComponent.lifecycleHelper.state as CustomIconPicker).isQueryEmpty()) {
                            screenController.hideSearch()
                        }
                    }
                }
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(queryIn: String?): Boolean {
                // Queries are forwarded only while search is active and only to screens 5 and 12;
                // a null query becomes "". It always returns true.
                if (!destroyed && launcherComponent.settingsStore.isSearchActive()) {
                    val state = launcherComponent.lifecycleHelper.stateId
                    val query = queryIn ?: ""
                    if (state == 5) {
                        (launcherComponent.lifecycleHelper.state as SearchScreen).setQuery(query)
                    } else if (state == 12) {
                        (launcherComponent.lifecycleHelper.state as CustomIconPicker)
                            .setQuery(query)
                    }
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Outside the search screen, submit returns false and does nothing.
                if (launcherComponent.lifecycleHelper.stateId != 5) {
                    return false
                }
                // A query starting with '/' may be a secret command
                if (TextUtils.isEmpty(query)
                    || query!![0] != '/'
                    || !runSecretCommand(query.substring(1))) {
                    launcherComponent.lifecycleHelper.notifyFirstInfoClicked()
                }
                return true
            }
        })

        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            // Always returns false, so the search view still goes ahead with its own close
            // behaviour; on screen 5 search is hidden first unless a transition is running.
            override fun onClose(): Boolean {
                if (!destroyed) {
                    val state = launcherComponent.lifecycleHelper.stateId
                    if (state == 5) {
                        if (launcherComponent.lifecycleHelper.isTransitioning()) {
                            return false
                        }
                        screenController.hideSearch()
                    }
                }
                return false
            }
        })

        // setIconified() may not take effect on the first call, so it is retried once.
        launcherComponent.settingsStore.searchActive.observe(this, Observer {
            if (!destroyed && it != null) {
                launcherComponent.searchBar.isVisible = it
                searchView.setIconified(!it)
                // isIconifiedValue equal to the searchActive value means the first call did not take,
                // since the wanted state is the opposite.
                if (searchView.isIconifiedValue == it) {
                    searchView.setIconified(!it)
                }
                // The title text shows only while the search field is collapsed.
                toolbarText.visibility = if (searchView.isIconifiedValue) View.VISIBLE else View.GONE
            }
        })
    }

    // While the toolbar is shown, the list is clipped below the toolbar's vertical center.
    private fun updateScrollViewClip() {
        var clip: Rect? = null
        if (toolbarVisible) {
            // For example, a toolbar at y = 24 with height 56 clips the list from 52 down to the
            // scroll view's bottom.
            clip = Rect(0, (toolbar.y + toolbar.height / 2.0f).toInt(), scrollView.width, scrollView.height)
        }
        scrollView.clipBounds = clip
    }

    /**
     * Repeated calls with the same value return early. Showing slides the toolbar down by its
     * bottom edge over 300 ms and then focuses search on screen 5; hiding closes the options menu
     * and slides it up over 250 ms.
     */
    private fun setToolbarVisible(visible: Boolean) {
        if (toolbarVisible == visible) {
            return
        }

        toolbarVisible = visible
        updateScrollViewClip()

        if (visible) {
            val animation = TranslateAnimation(0.0f, 0.0f, -toolbar.bottom.toFloat(), 0.0f)
            animation.duration = 300L
            animation.interpolator = Interpolators.enterInterpolator()
            animation.setAnimationListener(object : AnimationListenerAdapter() {
                override fun onAnimationEnd(animation: Animation?) {
                    if (launcherComponent.lifecycleHelper.stateId == 5) {
                        launcherComponent.settingsStore.setSearchFocus(true)
                    }
                }
            })
            toolbar.startAnimation(animation)
            // Made visible right after the animation starts, so the slide begins off screen.
            toolbar.visibility = View.VISIBLE
        } else {
            closeOptionsMenu()

            if (toolbar.visibility == View.VISIBLE) {
                val animation = TranslateAnimation(0.0f, 0.0f, 0.0f, -toolbar.bottom.toFloat())
                animation.duration = 250L
                animation.interpolator = Interpolators.exitInterpolator()
                animation.setAnimationListener(object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation?) {
                        if (!destroyed) {
                            // INVISIBLE rather than GONE, so the toolbar keeps its place in the
                            // layout.
                            toolbar.visibility = View.INVISIBLE
                        }
                    }
                })
                toolbar.startAnimation(animation)
            }
        }
    }

    private fun updateStatusBar() {
        // The status bar is hidden only when the preference is set and the pro state is active.
        setStatusBarHidden(launcherComponent.preferences.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
            && launcherComponent.shortcutHelper.state.isPro)
    }

    // Commands typed as "/command" into the search field.
    @SuppressLint("ApplySharedPref")
    private fun runSecretCommand(command: String): Boolean {
        // Case and all whitespace are removed first, so "/ Dump Usage" and "/dumpusage" match the
        // same branch. It returns true only for recognised commands.
        val normalized = command.toLowerCase(Locale.ROOT).replace(Regex("\\s+"), "")
        when (normalized) {
            "ibims1toolbar" -> {
                launcherComponent.lifecycleHelper.enableToolbarEasterEgg()
                launcherComponent.lifecycleHelper.requirePrimaryState().refresh()
            }
            "onboarding" -> {
                Onboarding(launcherComponent, true)
            }
            "infotest" -> {
                launcherComponent.lifecycleHelper.showScreen(InfoTestScreen(launcherComponent))
            }
            "demo" -> {
                launcherComponent.demoController.start()
                launcherComponent.lifecycleHelper.showPrimaryScreen()
            }
            "notification", "notifications" -> {
                NotificationAccessHelper.requestAccess(launcherComponent, this)
            }
            "dumpusage", "usagedump" -> {
                UsageDumper.dumpUsage(launcherComponent, this)
            }
            "purchase", "purchases", "receipt", "receipts", "order", "orders", "ordernumber", "ordernumbers" -> {
                launcherComponent.shortcutHelper.showPurchases(this)
            }
            "restore", "restorepurchases" -> {
                launcherComponent.shortcutHelper.restorePurchases()
            }
            "clearpurchases" -> {
                launcherComponent.shortcutHelper.clearPurchases()
            }
            "widgetdefault" -> {
                launcherComponent.widgetHost.setFillScreenMode(0)
                launcherComponent.lifecycleHelper.showPrimaryScreen()
            }
            "widgetfilled" -> {
                launcherComponent.widgetHost.setFillScreenMode(1)
                launcherComponent.lifecycleHelper.showPrimaryScreen()
            }
            "screenshot" -> {
                // Toggles a listener view; tapping it waits 2000 ms in the component's scope and
                // then saves a screenshot of the root view.
                val existing = rootView.findViewById<View>(R.id.screenshot_listener)
                if (existing != null) {
                    rootView.removeView(existing)
                } else {
                    val listenerView = layoutInflater.inflate(R.layout.screenshot_listener, rootView, false)
                    rootView.addView(listenerView)
                    listenerView.setOnClickListener {
                        launcherComponent.launch {
                            delay(2000L)
                            ScreenshotSaver(launcherComponent, this, rootView)
                        }
                    }
                }
                launcherComponent.lifecycleHelper.showPrimaryScreen()
            }
            "legacyweather" -> {
                launcherComponent.preferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true).apply()
            }
            "swapaglance" -> {
                launcherComponent.lifecycleHelper.showPrimaryScreen()
                launcherComponent.lifecycleHelper.glance.swapSides()
            }
            "bundlecharacters" -> {
                val bundlingEnabled = launcherComponent.preferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
                Toast.makeText(this,
                    "Character bundling " + (if (bundlingEnabled) "disabled" else "enabled"),
                    Toast.LENGTH_SHORT).show()
                // The preference flip and the restart happen 2000 ms after the toast.
                Handler().postDelayed({
                    // Written synchronously because the launcher is restarted right after
                    launcherComponent.preferences.edit()
                        .putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !bundlingEnabled).commit()
                    LauncherUtil.restartApp(this)
                }, 2000L)
            }
            "pro" -> {
                openPurchasePro()
            }
            "clearlocation" -> {
                launcherComponent.menuController.locationStore.clear()
            }
            "2019" -> {
                // Rejected for non-pro users, so submit then falls through to
                // `notifyFirstInfoClicked`.
                if (!launcherComponent.shortcutHelper.state.isPro) {
                    return false
                }
                launcherComponent.lifecycleHelper.showPrimaryScreen()
                launcherComponent.screenManager.show(EasterEggDialog(launcherComponent))
            }
            else -> {
                // Format: resize.<item size>.<widget height>
                val parts = normalized.split('.')
                // For example, "resize.64.200" sets item size 64 and widget height 200, while
                // "resize.64" or "resize.a.200" return false. The split runs after whitespace
                // removal, so "resize. 64 . 200" also parses.
                if (parts[0] != "resize") {
                    return false
                }
                if (parts.size != 3) {
                    return false
                }
                val itemSize = parts[1].toIntOrNull() ?: return false
                val widgetHeight = parts[2].toIntOrNull() ?: return false
                launcherComponent.layoutInfo.setItemSize(itemSize)
                launcherComponent.layoutInfo.notifyLayoutChanged()
                val widget = launcherComponent.widgetHost.currentWidget
                // Only a current widget gets the new height; the
                // item size is applied either way.
                if (widget != null) {
                    widget.setHeight(widgetHeight)
                    launcherComponent.launch {
                        // Saving runs as a coroutine in the component's scope, after the height
                        // has been set.
                        widget.save()
                    }
                }
                launcherComponent.lifecycleHelper.showPrimaryScreen()
            }
        }
        // Reached only by recognised commands, since every failing branch returns false before
        // this point.
        Toast.makeText(this, "\ud83d\udca1", Toast.LENGTH_SHORT).show()
        return true
    }
}
