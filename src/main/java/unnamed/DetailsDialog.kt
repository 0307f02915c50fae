/*
 * Shows an item's details as an overlay added to the home activity's root view: its icon, an
 * editable label, two lists backed by DetailsAdapter, and info and restore buttons. The panel's
 * vertical position always comes from layoutInfo.getY applied to the transition anchor and the
 * panel's current height. The first global layout runs the entry animation. Focusing the label
 * lazily attaches the edit listeners, and those listeners then swap the info and restore buttons.
 * Dismissing, whether by tap or by elastic drag, may rename the item, then animates out and
 * detaches the overlay before calling the base dismiss.
 */
package unnamed

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity as Launcher
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.getViewBounds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that shows the details of an item and lets the user rename it.
 */

class DetailsDialog(
    private val launcher: Launcher,
    activity: HomeActivity,
    private val transition: IconPackTransition
) : BaseDialog<IconPackTransition>(launcher, activity, transition), ViewTreeObserver.OnGlobalLayoutListener, ElasticDragDismissFrameLayout.ElasticDragDismissListener {

    /**
     * Inflated with attachToRoot false, so the view gets the parent's layout params but is only
     * attached by the addView call in init.
     */
    private val rootView: ViewGroup = (activity.layoutInflater.inflate(R.layout.dialog_details, activity.rootView, false) as ViewGroup)
    private val dialogLayout: MaxLayout = rootView.findViewById(R.id.dialog)
    private val iconView: ImageView = dialogLayout.findViewById(R.id.icon_image_view)
    private val headerTextView: EditText = dialogLayout.findViewById(R.id.header_text_view)
    private val infoButton: View = dialogLayout.findViewById(R.id.info_button)
    private val restoreButton: View = dialogLayout.findViewById(R.id.restore_button)
    private val dismissView: DismissView = rootView.findViewById(R.id.dismiss_view)
    private val item: ItemInfo = transition.itemInfo

    private val elasticLayout: ElasticDragDismissFrameLayout = rootView.findViewById(R.id.elastic_drag_layout)

    init {
        rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            // Both lists use the same adapter and transition and differ only in the final boolean
            // flag.
            adapter = DetailsAdapter(launcher, this@DetailsDialog, transition, false)
            layoutManager = LinearLayoutManager(activity)
        }
        rootView.findViewById<RecyclerView>(R.id.recycler_view_2).apply {
            adapter = DetailsAdapter(launcher, this@DetailsDialog, transition, true)
            layoutManager = LinearLayoutManager(activity)
        }

        activity.rootView.addView(rootView)

        rootView.visibility = View.VISIBLE
        dialogLayout.visibility = View.VISIBLE
        // The same cap is reapplied in onLayoutChanged when the layout info changes.
        dialogLayout.maxHeight = (launcher.layoutInfo.maxHeight)

        // Only pinned items are renamable, and this one flag gates both the icon click and whether
        // the label can take focus.
        val isRenamable = item.isPinned

        iconView.run {
            setImageDrawable(item.icon)

            // The current icon is shown at once, and if it is not loaded yet, defaultIcon is read
            // on the IO dispatcher and set when the coroutine resumes in the activity's scope.
            if (!item.isImageLoaded) {
                activity.launch {
                    val d = withContext(Dispatchers.IO) {
                        item.defaultIcon
                    }
                    setImageDrawable(d)
                }
            }

            if (isRenamable) {
                setOnClickListener {
                    invokeShowRenameDialog()
                }
            }
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        infoButton.visibility = if (item is AppShortcut) View.VISIBLE else View.INVISIBLE
        if (item is AppShortcut) {
            infoButton.setOnClickListener {
                item.onRectChanged(launcher, it.getViewBounds(), ViewUtils.launchOptions(it))
            }
        }
        // Only a tap without movement on the backdrop dismisses the dialog.
        dismissView.clickWithoutMovementListener = Callback0 { dismiss() }

        // Runs on every layout pass because the panel's height feeds getY, so a taller panel gets
        // a different y.
        dialogLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val y = launcher.layoutInfo.getY(transition.anchor.y, dialogLayout.height)

            dialogLayout.y = y.toFloat()
        }
        // This is a one-shot listener, and onGlobalLayout removes it on its first call.
        dialogLayout.viewTreeObserver.addOnGlobalLayoutListener(this@DetailsDialog)

        elasticLayout.addListener(this@DetailsDialog)

        headerTextView.let {
            it.setText(item.label)
            // When the item is not renamable, the label never gains focus, so the edit listeners
            // are never attached and dismiss skips renaming.
            it.isClickable = isRenamable
            it.isFocusable = isRenamable
            it.setRawInputType(InputType.TYPE_CLASS_TEXT)

            it.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    invokeAttachEditListeners()
                } else {
                    // Losing focus, for example through IME Done or restore, closes the keyboard.
                    activity.closeKeyboard(false)
                }
            }
        }
    }

    private fun invokeShowRenameDialog() {
        this.launcher.analytics.logEvent("details_rename")

        launcher.iconPackManager.showCustomIconScreen(launcher, activity, item)
    }

    private var editListenersAttached: Boolean = false

    // Only attach all these listeners once the user has attempted to rename the item and not while
    // the dialog first shows up at first.
    private fun invokeAttachEditListeners() {
        // Makes repeated focus gains idempotent, so watchers are never stacked.
        if (editListenersAttached) return

        editListenersAttached = true

        headerTextView.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable) {
                invokeAnimateEditState()
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) { }
        })

        headerTextView.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Done clears focus, which closes the keyboard through the focus listener, and
                // returning true consumes the action.
                EditorInfo.IME_ACTION_DONE -> {
                    headerTextView.clearFocus()
                    true
                }
                else -> false
            }
        }

        restoreButton.setOnClickListener {
            // Setting the text fires afterTextChanged, which animates back to the info button.
            // Until the coroutine below finishes, originalName is still empty.
            headerTextView.setText(originalName)
            headerTextView.clearFocus()
        }

        val transitionItem = transition.itemInfo
        launcher.launch {
            // The default label becomes both the hint and the restore target. Because the
            // comparison baseline changes here, the edit state is recomputed. For example, a label
            // "Mail Pro" against a default "Mail" shows the restore button.
            originalName = withContext(Dispatchers.IO) { RenameTask.getDefaultLabel(launcher, transitionItem) }

            headerTextView.hint = originalName
            invokeAnimateEditState()
        }
    }

    // Swaps the info and restore buttons when the label differs from the original one
    private var textChanged: Boolean = false
    private var originalName: String = ""

    private fun invokeAnimateEditState() {
        // The starting flag is false, so an unchanged label causes no animation, and the later
        // checks only act when the state flips.
        val textChanged = headerTextView.text.toString() != originalName

        if (this.textChanged == textChanged) return
        this.textChanged = textChanged

        if (textChanged) {
            // Clickability is swapped at once so that a fading button cannot be tapped
            // mid-animation.
            infoButton.isClickable = false
            restoreButton.isClickable = true

            // The info button fades out over 250 ms, and then the restore button fades in and
            // rotates back to 0 over 300 ms.
            infoButton.apply {
                animate().alpha(0f)
                        .setDuration(250L)
                        .setInterpolator(ViewUtils.exitInterpolator())
                        .withEndAction {
                            restoreButton.animate().setDuration(300L)
                                    .alpha(1f)
                                    .rotation(0f)
                                    .setInterpolator(ViewUtils.enterInterpolator())
                        }
            }

        } else {
            infoButton.isClickable = true
            restoreButton.isClickable = false

            // The restore button fades out over 250 ms while spinning to -360, and then the info
            // button fades back in.
            restoreButton.apply {
                animate().setDuration(250L)
                        .alpha(0f)
                        .rotation(-360f)
                        .setInterpolator(ViewUtils.exitInterpolator())
                        .withEndAction {
                            infoButton.animate()
                                    .alpha(1f)
                                    .setInterpolator(ViewUtils.enterInterpolator())
                        }
            }
        }
    }

    override fun dismiss() {
        // A rename is considered only if the label ever had focus.
        if (editListenersAttached) {
            val newName = headerTextView.text.toString()

            // The edited text is compared against item.title. An empty label, or one equal to the
            // default hint, is passed as null.
            if (newName != item.title) {
                // null when the label is empty or equals the hint
                val label = if (newName.isEmpty() || newName == headerTextView.hint) null else newName
                RenameTask(launcher, item, label)
                // This logs the same event name as the icon click.
                this.launcher.analytics.logEvent("details_rename")
            }
        }

        ViewUtils.animateOut(elasticLayout)

        // The overlay is removed and the base dismiss runs only after the fade-out ends, so the
        // view stays attached while it animates.
        ViewUtils.fadeOut(dismissView)
                .withEndAction {
                    activity.rootView.removeView(rootView)

                    callSuperDismiss()
                }
    }

    override fun onGlobalLayout() {
        // The listener is removed before anything else, so the entry animation runs only once.
        dialogLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val y = launcher.layoutInfo.getY(transition.anchor.y, dialogLayout.height)
        dialogLayout.y = y.toFloat()

        // Only done on the first layout.
        elasticLayout.run {
            // The panel starts at 80% scale and fully transparent, pivoting on its horizontal
            // center and the anchor's y, so it grows out of the anchor point.
            scaleX = 0.8f
            scaleY = 0.8f
            alpha = 0f
            pivotX = width / 2f
            pivotY = transition.anchor.y.toFloat()

            ViewUtils.animateIn(this)
        }

        dismissView.run {
            alpha = 0f

            ViewUtils.fadeIn(this)
        }
    }

    override fun onLayoutChanged(layout: LayoutInfo) {
        super.onLayoutChanged(layout)

        // The panel takes the new cap and is repositioned from its current height. requestLayout
        // then lets the layout-change listener recompute y once the height settles.
        dialogLayout.run {
            maxHeight = launcher.layoutInfo.maxHeight
            y = launcher.layoutInfo.getY(transition.anchor.y, height).toFloat()
            requestLayout()
        }
    }

    /**
     * Drag progress and release are ignored, and only a completed drag dismiss has an effect.
     */
    override fun onDragProgress(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) = Unit

    override fun onDragReleased() = Unit

    override fun onDragDismissed() = dismiss()

    /**
     * Gives the fade-out end action in dismiss a way to reach the base dismiss without re-entering
     * this class's override.
     */
    private fun callSuperDismiss() {
        super.dismiss()
    }
}
