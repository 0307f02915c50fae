/*
 * Shows a dialog for choosing a widget's fill-screen mode, inflated into the home activity's root
 * view with a looping tutorial animation and a switch. FillScreenWidgetFactory.createItem builds
 * it and hands over the factory's screen size and widget item. The dialog's vertical position
 * comes from layoutInfo.getY and is recomputed on every layout change, on the first global layout,
 * and in onLayoutChanged. The first global layout also starts the scale-and-fade entry animation.
 * onDismissed animates the views out and removes them only after the fade finishes.
 */
package unnamed

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.ViewUtils

/**
 * Asks the user for the Fill Screen mode of a widget
 */
class FillScreenWidget(
    launcherActivity: LauncherActivity, activity: HomeActivity,
    private val factory: FillScreenWidgetFactory
) : BaseDialog<FillScreenWidget.FillScreenWidgetFactory>(launcherActivity, activity, factory),
    ViewTreeObserver.OnGlobalLayoutListener,
    ElasticDragDismissFrameLayout.ElasticDragDismissListener {

    companion object {
        /**
         * Scale of the drag layout before animateIn. At 0.8 the dialog starts at 80% of its size.
         */
        private const val START_SCALE = 0.8f
    }

    private val rootView: ViewGroup
    private val dismissView: DismissView
    private val dialog: MaxLayout
    private val elasticDragLayout: ElasticDragDismissFrameLayout
    private val tutorialImageView: ImageView
    private val fillScreenContainer: View
    private val fillScreenSwitch: CompoundButton

    init {
        rootView = activity.layoutInflater.inflate(R.layout.dialog_widget_fill_screen,
            activity.rootView, false) as ViewGroup

        dismissView = rootView.findViewById(R.id.dismiss_view)
        dialog = rootView.findViewById(R.id.dialog)
        elasticDragLayout = rootView.findViewById(R.id.elastic_drag_layout)
        tutorialImageView = rootView.findViewById(R.id.tutorial_image_view)
        fillScreenContainer = rootView.findViewById(R.id.fill_screen_container)
        fillScreenSwitch = rootView.findViewById(R.id.fill_screen_switch)

        activity.rootView.addView(rootView)
        rootView.visibility = View.VISIBLE
        dialog.visibility = View.VISIBLE
        dialog.maxHeight = launcherActivity.layoutInfo.maxHeight
        // Only a tap without movement on the backdrop dismisses the dialog. A drag across it does
        // not.
        dismissView.clickWithoutMovementListener = Callback0 {
            dismiss()
        }

        // Re-centres the dialog for its current height whenever its bounds change, for example
        // when its content resizes.
        dialog.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val y = launcherActivity.layoutInfo
                .getY(factory.screenSize.y, dialog.height)
            dialog.y = y.toFloat()
        }

        // Defers the entry animation until the first layout has given the views real sizes.
        // onGlobalLayout removes this listener again.
        dialog.viewTreeObserver.addOnGlobalLayoutListener(this)
        elasticDragLayout.addListener(this)

        val tutorialDrawable = AnimatedVectorDrawableCompat
            .create(activity, R.drawable.widget_fill_screen_tutorial)
        tutorialImageView.setImageDrawable(tutorialDrawable)
        if (tutorialDrawable != null) {
            // Restart the tutorial animation whenever it ends so it keeps looping
            tutorialDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Posting moves the restart out of the end callback, so the drawable is not
                    // restarted while it is still ending.
                    tutorialImageView.post(tutorialDrawable::start)
                }
            })
            tutorialImageView.post(tutorialDrawable::start)
        }

        // Fill screen mode: 1 = on, 0 = off
        fillScreenSwitch.isChecked =
            factory.widgetInfo.getFillScreenMode() == 1

        // Tapping anywhere on the row flips the switch and writes the new mode to the widget host
        // at once. No confirmation step is needed.
        fillScreenContainer.setOnClickListener {
            fillScreenSwitch.toggle()
            val mode = if (fillScreenSwitch.isChecked) 1 else 0
            launcherActivity.widgetHost.setFillScreenMode(mode)
        }
    }

    override fun onGlobalLayout() {
        // Removed first, so later layouts do not replay the entry animation.
        dialog.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val y = host.layoutInfo.getY(factory.screenSize.y, dialog.height)
        dialog.y = y.toFloat()

        elasticDragLayout.apply {
            scaleX = START_SCALE
            scaleY = START_SCALE
            alpha = 0f

            // The pivot is centred horizontally and placed one screen height below the layout's
            // top, so the scale-up appears to rise from below.
            pivotX = width / 2f
            pivotY = factory.screenSize.y.toFloat()

            ViewUtils.animateIn(this)
        }

        dismissView.apply {
            // Starting at zero alpha makes the backdrop fade in from fully transparent.
            alpha = 0f
            ViewUtils.fadeIn(this)
        }
    }

    override fun onLayoutChanged(layoutInfo: LayoutInfo) {
        super.onLayoutChanged(layoutInfo)
        // Reapplies the max height and position from the new layout info. requestLayout makes the
        // new maxHeight take effect.
        dialog.maxHeight = host.layoutInfo.maxHeight
        dialog.y = host.layoutInfo.getY(factory.screenSize.y, dialog.height).toFloat()
        dialog.requestLayout()
    }

    override fun onDragDismissed() {
        dismiss()
    }

    override fun onDragProgress(
        rotation: Float,
        scale: Float,
        elasticOffset: Float,
        elasticOffsetPixels: Float
    ) {
        // Nothing
    }

    override fun onDragReleased() {
        // Nothing
    }

    override fun onDismissed() {
        // Detached before the exit animation, so drag callbacks cannot trigger dismiss again while
        // animating out.
        elasticDragLayout.removeListener(this)
        ViewUtils.animateOut(elasticDragLayout)
        ViewUtils.animateFadeOut(dismissView)
            .withEndAction {
                activity.rootView.removeView(rootView)
                super.onDismissed()
            }
    }

    class FillScreenWidgetFactory(
        launcherActivity: LauncherActivity,
        val screenSize: Point,
        val widgetInfo: WidgetItem
    ) : ScreenItem(launcherActivity) {

        init {
            // The scrollbar controller is reset when the factory is built, before any dialog
            // exists.
            launcherActivity.scrollbarController.reset()
        }

        override fun createItem(activity: HomeActivity): FillScreenWidget {
            return FillScreenWidget(core, activity, this)
        }
    }
}
