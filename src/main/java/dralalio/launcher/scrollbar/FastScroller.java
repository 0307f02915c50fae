package dralalio.launcher.scrollbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherActivity;
import dralalio.launcher.util.LayoutInfo;
import dralalio.launcher.util.MathUtils;
import dralalio.launcher.util.SwitchCaseException;
import dralalio.launcher.util.ViewUtils;

import java.util.Collections;
import java.util.List;

import unnamed.ActiveSection;
import unnamed.IconPackGridController;
import unnamed.SectionSelector;

/**
 * Handles scroll tracking information and drawing the scroller track and handle.
 */
public class FastScroller implements LayoutInfo.LayoutListener {

    private static final float ANIMATION_GLIDE_INDEX = -4f;

    private final ScrollbarHandle handle;

    private final ScrollbarView view;
    private final Paint textPaint;

    private final Resources resources;

    private final IconPackGridController interceptor;

    /**
     * Width reported by onSizeChanged; used to calculate interactions.
     */
    private int viewWidth;

    /**
     * Top limit for the track, taken from the layout info.
     */
    private int minTrackPos;

    /**
     * Press offset as a fraction of the view width; scales the bounce of the sections.
     */
    private float handleFraction;

    /**
     * Tracks the horizontal offset of the text from right edge, in pixels.
     */
    private float pressOffset;

    /**
     * Bottom limit for the track, taken from the layout info.
     */
    private int maxTrackPos;

    private final Handler handler;

    private final Runnable scrollTickTask;

    private List<ScrollSectionList.SectionEntry> sections; // Section entry tracker.
    private ScrollSection currentItem; // Reference for current section object in loops.
    private RecyclerView recyclerView;
    private final ScrollCallback scrollbarController;
    private final SectionSelector lifecycleHelper;

    private LauncherActivity host;

    private final float horizontalMargin; // Width of the touch zone at the left edge.
    private final float endMargin; // Denotes the area on the right where the scroll can be picked.

    /*
     * Paint related attributes for track.
     */
    private final float trackWidth;
    private final float halfTrackWidth;
    private float trackLeft; // Left most part of the track on the x-axis.
    private RectF trackRect; // Rect for drawing the track.

    /*
     * Paint related attributes for sections.
     */
    private float baselineOffset;
    private float sectionHeight; // Approx. height per section.
    private final float textSize;
    private float sectionFraction; // For contributing to jump offsets for icons and text.

    /**
     * Coordinates of where the text is drawn on the canvas; if text is being drawn.
     */
    private float textX, textY;

    /**
     * Extra offset added to the press offset.
     */
    private final float pressedShift;

    /**
     * Margin kept between the handle and the track.
     */
    private final float handleMargin;

    /**
     * Diameter and radius of the handle.
     */
    private final float handleDiameter;
    private final float handleRadius;

    /**
     * Drawables used for the section icons.
     */
    private Drawable normalIcon;
    private Drawable activeIcon;
    private Drawable currentIcon;

    /**
     * Current text being drawn. This is used for text sections.
     */
    private String currentText;

    /**
     * Last touch coordinates.
     */
    private float touchX, touchY;

    /**
     * Whether the press started in the edge zone; the sections then keep a fixed offset.
     */
    private boolean onRightSide;

    /**
     * True while scrolling via dragging; false otherwise.
     */
    private boolean dragging = false;

    /**
     * Index of the section under the finger, or -1.
     */
    private int pressedIndex = -1;

    /**
     * Height of the text; also used as the size of the icons.
     */
    private final float textHeight;

    /**
     * Offset passed to the layout manager when scrolling to a section.
     */
    private int scrollOffset;

    /**
     * Selected section object for the handle.
     */
    private ScrollSectionList.SectionEntry selectedSection;

    private final ValueAnimator visibilityAnimator;

    /**
     * Scale factor used during section rendering to draw text and icons; this is used by the animators.
     */
    private float textScale = 1f;

    /**
     * Animators for alternating press states.
     */
    private final ValueAnimator pressAnimator;

    /**
     * True while the press animation runs.
     */
    private boolean animating = false;

    /**
     * Fraction of movement to apply given the last known touch y-value position.
     */
    private float animFraction;

    /**
     * Number of sections being drawn.
     */
    private int sectionCount;

    /**
     * True until the user has opened the settings for the first time.
     */
    private boolean showSettingsHint;

    /**
     * Keeps the sections shown while not dragging.
     */
    private boolean forceShown = false;

    /**
     * Reference to the Scroller visibility state; true when in one of the VISIBLE states, false otherwise.
     */
    private Boolean cachedVisible;

    /**
     * Vertical position of the track, its resting position and its height.
     */
    private int scrollPos, maxScrollPos, visibleExtent;

    /**
     * Scroll tasks handling.
     */
    private int scrollState = -1;
    private static final int SCROLL_STATE_IDLE = -1;
    private static final int SCROLL_STATE_RESTING = 0;
    private static final int SCROLL_STATE_RUNNING = 1;

    public FastScroller(LauncherActivity host, ScrollbarView scrollbarView,
                        ScrollbarHandle scrollbarHandle, RecyclerView recyclerView,
                        IconPackGridController iconGridInterceptor)
    {
        this.handler = new Handler();
        // Throttles section scrolling: a tick that finds the state RESTING (a new section was
        // picked meanwhile) runs again; otherwise the loop stops and the state returns to IDLE.
        scrollTickTask = () -> {
            if (scrollState == SCROLL_STATE_RESTING) {
                scrollState = SCROLL_STATE_RUNNING;
                onScrollTick();
            } else {
                scrollState = SCROLL_STATE_IDLE;
            }
        };

        this.host = host;
        this.handle = scrollbarHandle;
        this.recyclerView = recyclerView;
        this.interceptor = iconGridInterceptor;
        this.view = scrollbarView;

        Context context = host.getContext();

        showSettingsHint = !host.getPreferences().getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false);

        /* Setup colors, drawables and other settings. */
        trackRect = new RectF();

        resources = context.getResources();

        sections = Collections.emptyList();
        scrollbarController = host.scrollbarController;
        lifecycleHelper = host.lifecycleHelper;

        // Track width.
        trackWidth = resources.getDimension(R.dimen.scrollbar_width);
        halfTrackWidth = trackWidth / 2f;

        horizontalMargin = resources.getDimension(R.dimen.tile_horizontalMargin);
        endMargin = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined);

        pressedShift = resources.getDimension(R.dimen.scrollbar_pressed_offset);

        final boolean light = scrollbarView.isLightWallpaper();

        Drawable n = context.getDrawable(
                light ? R.drawable.round_star_border_small : R.drawable.round_star_border_small_shadow);
        normalIcon = light ? ViewUtils.instance.tint(n, scrollbarView.getTextColorOnWallpaper()) : n;
        activeIcon = getSettingsIcon();

        textSize = resources.getDimensionPixelSize(R.dimen.primary_text_size);
        textPaint = new Paint();
        textPaint.setColor(scrollbarView.getTextColorOnWallpaper());
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(host.getFontManager().getTypefaceOrDefault());

        int shadowColor = scrollbarView.getTextShadowColorOnWallpaper();
        // A fully transparent shadow colour adds no shadow layer at all.
        if(Color.alpha(shadowColor) > 0) {
            textPaint.setShadowLayer(
                    resources.getInteger(R.integer.shadow_radius), 0, // Radius, x, y.
                    resources.getInteger(R.integer.shadow_dy), shadowColor);
        }

        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Full line height from ascent to descent, also used as the icon edge length.
        textHeight = fm.descent - fm.ascent;

        handleMargin = resources.getDimension(R.dimen.scrollbar_handle_margin);
        handleDiameter = resources.getDimension(R.dimen.scrollbar_handle_diameter);
        handleRadius = handleDiameter / 2f;

        pressAnimator = ValueAnimator.ofFloat(0, 1);
        pressAnimator.setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press));
        pressAnimator.addUpdateListener(animation -> {
            animFraction = pressAnimator.getAnimatedFraction();
            updateScrollPosition(false);
            scrollbarView.invalidate();
        });
        pressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                scrollbarView.invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }
        });

        /* Fade in and out animations. */
        visibilityAnimator = ValueAnimator.ofFloat(0, 1);
        visibilityAnimator.setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press));
        visibilityAnimator.addUpdateListener(animation -> {
            float f = visibilityAnimator.getAnimatedFraction();
            textScale = f;
            // A text size of exactly zero is avoided, so the smallest drawn size is 1% of the
            // normal size.
            textPaint.setTextSize(textSize * (f == 0 ? 0.01f : f));
            scrollbarView.invalidate();
        });
        visibilityAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {}
        });
    }

    /**
     * Computes the press offset from the touch x-value, clamped between zero and the space left
     * for the handle.
     */
    private void updateHandleFraction() {
        float maxOffset, touchPos;

        if(onRightSide) {
            // From the edge zone the offset is fixed at pressedShift, whatever the finger's
            // x-value.
            touchPos = pressedShift;
            maxOffset = pressedShift;
        } else {
            // maxOffset defines the safe end point at which the offset stops so the handle stays in view.
            maxOffset = viewWidth - halfTrackWidth - handleMargin - handleDiameter - handleMargin;
            // Measured from the right edge in LTR and from the left edge in RTL, so moving the
            // finger away from the track widens the offset.
            touchPos = ((ViewUtils.instance.isRtl()) ? touchX : (viewWidth - touchX)) + pressedShift;
        }

        // Clamped to [0, limit]; a touch on the far side of the track gives 0 rather than a
        // negative offset.
        pressOffset = Math.max(Math.min(touchPos, maxOffset), 0.0f);
        // Stored as a fraction of the view width; bounceOffset uses it to widen the bounce for
        // bigger offsets.
        handleFraction = pressOffset / viewWidth;
    }

    /**
     * Moves the scroll track in accordance with scrollPos.
     */
    private void updateTrackRect(final boolean invalidate) {
        if (sections.size() != 0) {
            trackRect = new RectF(
                    ViewUtils.instance.isRtl() ? 0f : viewWidth - trackWidth,
                    scrollPos,
                    ViewUtils.instance.isRtl() ? trackWidth : viewWidth,
                    scrollPos + visibleExtent);
            // Guarded by the size check above, so the division never divides by zero sections.
            sectionHeight = trackRect.height() / sections.size();
            // Centres a text line in its slot: a 50 px slot with 30 px text leaves 10 px above.
            baselineOffset = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2f;
            trackLeft = trackRect.left;
        }
        if(invalidate) view.invalidate();
    }

    /**
     * Positions the fast scroller handle.
     */
    private void positionHandle() {
        // In RTL the handle sits to the right of the track centre, otherwise to the left, pushed
        // out by the press offset plus a margin.
        handle.setX(ViewUtils.instance.isRtl() ? ((trackLeft + trackRect.width() / 2f) + pressOffset + handleMargin) :
                        ((trackLeft + trackRect.width() / 2f) - pressOffset - handleMargin - handleDiameter));

        // Centres the handle vertically on the finger.
        handle.setY(touchY - handleRadius);
        handle.invalidate();
    }

    private void onScrollTick() {
        if (selectedSection == null) {
            scrollState = SCROLL_STATE_IDLE;
            return;
        }

        if(dragging) {
            ActiveSection activeStream = scrollbarController.getActiveSection();
            // Syncs the selector's active section with the controller's before acting on the
            // chosen entry, and skips the call when they already match.
            if(activeStream != null && activeStream != lifecycleHelper.getActiveSection()) {
                lifecycleHelper.setActiveSection(activeStream, false);
            }

            if (selectedSection.isHeader()) {
                // Only header type 1 is handled; any other header type throws.
                switch(selectedSection.getSection().getType()) {
                    case 1:
                        if(!lifecycleHelper.isSelectorActive()) {
                            scrollbarController.onHeaderSelected();
                        }
                        break;
                    default: throw new SwitchCaseException(selectedSection.getSection().getType());
                }
            } else {
                scrollToSection(selectedSection);
                scrollbarController.onSectionSelected(selectedSection.getSection());
                lifecycleHelper.clearSelection();
            }
        }
        // Re-arms the throttle every 64 ms; the next run only scrolls again if a move switched the
        // state to RESTING in between.
        handler.postDelayed(scrollTickTask, 64);
    }

    private void recalculateLayout() {
        // With no sections the layout keeps its old values; only a redraw is asked for.
        if(sections.size() == 0)
        {
            view.invalidate();
            return;
        }

        final LayoutInfo li = host.getLayoutInfo();

        minTrackPos = li.getTrackStart();
        maxTrackPos = li.getTrackEnd();
        visibleExtent = li.computeExtent(sections.size());
        maxScrollPos = li.computeMaxScrollPos(minTrackPos, maxTrackPos, visibleExtent);

        // The resting position is applied only when not dragging, so a layout change mid-drag does
        // not pull the track from under the finger.
        if(!dragging) {
            scrollPos = maxScrollPos;
        }

        updateTrackRect(true);
    }

    public void setVisible(boolean forceShown) {
        // Skips redundant changes so a repeated call never restarts the visibility animation.
        if(this.forceShown == forceShown) return;
        this.forceShown = forceShown;
        updateVisibility();
        view.invalidate();
    }

    public void updateVisibility() {
        final boolean visible = (dragging || forceShown) && !sections.isEmpty();

        // Only animate when the state changes; the first call always animates.
        if(cachedVisible != null && cachedVisible == visible)
                return;

        // Assignment is intended: the new state is cached and tested at once. Showing while a
        // fade-out runs reverses it so the text grows back from its current size.
        if(cachedVisible = visible) {
            if(visibilityAnimator.isRunning()) {
                visibilityAnimator.reverse();
            } else {
                visibilityAnimator.start();
            }
        } else {
            visibilityAnimator.reverse();
        }
    }

    public Drawable getSettingsIcon() {
        final boolean light = view.isLightWallpaper();
        Drawable d = host.getContext().getDrawable((showSettingsHint) ?
                (light ? R.drawable.settings_gear : R.drawable.ic_settings_gear_shadow) :
                        (light ? R.drawable.settings_small : R.drawable.settings_small_shadow));
        return light ? ViewUtils.instance.tint(d, view.getTextColorOnWallpaper()) : d;
    }

    /**
     * Horizontal bounce factor for a section, given its distance from the touch as a fraction of the track.
     */
    private float bounceOffset(float scrollBarY) {
        // Returns 0 when the press offset is zero, which also keeps the division by handleFraction
        // below from running on zero.
        if(handleFraction == 0f || (!(animating || dragging))) return 0f;
        // Gaussian-like falloff: 2^(-4 * d^2 / handleFraction). With d = 0.1 and handleFraction =
        // 0.25 this gives 2^(-0.16), about 0.9; with d = 0.5 it gives 2^(-4), about 0.06.
        float mag = (float) Math.pow(2, ANIMATION_GLIDE_INDEX * scrollBarY * scrollBarY * (1.0f / handleFraction));
        if(ViewUtils.instance.isRtl()) mag *= -1f;
        // During the press animation the bounce is scaled up or down with it, so sections glide
        // out and back instead of jumping.
        return (animating) ? mag * animFraction : mag;
    }

    private int sectionIndexAt(final float y) { // Section index at different locations in the track.
        final int size = sections.size();
        // -1 only for an empty list; callers return before using the index in that case.
        if(size == 0) return -1;
        else if(y < trackRect.top) return 0;
        else if(y >= (trackRect.top + trackRect.height())) return size - 1;
        // Evenly divides the track: with a 500 px track and 10 sections, y = top + 260 maps to
        // index 5. Touches above or below the track clamp to the first or last index.
        return (int)((y - trackRect.top) / (trackRect.height() / size));
    }

    public void setSections(final List<ScrollSectionList.SectionEntry> sections) {
        this.sections = sections;
        recalculateLayout();
        updateVisibility();
    }

    public void setSettingsHintVisible(boolean showSettingsHint) {
        // The settings icon is reloaded only when the hint flag really changes.
        if(this.showSettingsHint == showSettingsHint) return;
        this.showSettingsHint = showSettingsHint;
        activeIcon = getSettingsIcon();
        view.invalidate();
    }

    public void drawSections(Canvas c) {
        // Also draws while either animator runs so the fade-out and press release stay visible
        // after dragging ends.
        if(!(dragging || forceShown || animating || visibilityAnimator.isRunning()))
            return;

        if ((sectionCount = sections.size()) == 0) {
            return;
        }

        for (int i = 0; i < sectionCount; i++) {
            // Ranges over (0, 1]; for 4 sections this is 0.25, 0.5, 0.75, 1. It is compared with
            // the touch's fraction of the track to give each section's bounce.
            sectionFraction = (float) (i + 1) / sectionCount;

            currentItem = sections.get(i).getSection();
            // Type 3 sections are drawn as text.
            if(currentItem.getType() == 3) {
                currentText = (String) currentItem.getText();
                textX = trackLeft + (trackWidth - textPaint.measureText(currentText)) / 2f;

                // Shift the start position of the text based on the position of the touch, is related
                // to the minimum and maximum extent the text is allowed to shift.
                textX -= bounceOffset(sectionFraction - (touchY - trackRect.top + sectionHeight / 2f) /
                        trackRect.height()) * pressOffset;

                // Align each text chunk over their section on the track.
                textY = trackRect.top + (i * sectionHeight) + baselineOffset - textPaint.ascent();

                c.drawText(currentText, textX, textY, textPaint);
            } else {
                // Type 5 sections show the settings icon.
                currentIcon = sections.get(i).getSection().getType() ==
                        5 ? activeIcon : normalIcon;

                textX = trackLeft
                        + (trackRect.width() - textHeight) / 2f
                        - bounceOffset(sectionFraction - (touchY - trackRect.top + sectionHeight / 2f) /
                        trackRect.height()) * pressOffset;

                textY = trackRect.top + (i * sectionHeight) + baselineOffset;
                if(textScale != 1f) {
                    // Shrink the icon around its centre while the visibility animation runs.
                    float f = (textScale == 1f ? animFraction : textScale);
                    // Insets the icon on each side by half of the missing scale: at scale 0.5 with
                    // a 40 px icon each side moves in by 10 px.
                    f = (1f - f) * textHeight * 0.5f;
                    currentIcon.setBounds((int) (textX + f), (int) (textY + f),
                            (int) (textX + textHeight - f), (int) (textY + textHeight - f));
                } else {
                    currentIcon.setBounds((int) textX, (int) textY,
                            (int) (textX + textHeight), (int) (textY + textHeight));
                }

                currentIcon.draw(c);
            }
        }
    }

    private void updateScrollPosition(final boolean invalidate) {
        if(dragging) {
            // While dragging, the track follows the finger only when it leaves the visible extent,
            // clamped to the track limits and blended from the resting position by the press
            // fraction.
            if (touchY < scrollPos) {
                scrollPos = (int)MathUtils.INSTANCE.mix(
                        maxScrollPos, Math.max(minTrackPos, touchY), animFraction);
                updateTrackRect(invalidate);
            } else if(touchY > (scrollPos + visibleExtent)) {
                scrollPos = (int)MathUtils.INSTANCE.mix(maxScrollPos, Math.min(maxTrackPos, touchY) - visibleExtent, animFraction);
                updateTrackRect(invalidate);
            }
        } else {
            // When not dragging, the track eases from its current spot back to the resting
            // position as the animation fraction grows.
            scrollPos = (int)MathUtils.INSTANCE.mix(maxScrollPos, scrollPos, animFraction);
            updateTrackRect(invalidate);
        }
    }

    public void refreshRecycler() {
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
    }

    private void setSelectedSection(final ScrollSectionList.SectionEntry entry) {
        this.selectedSection = entry;
        handle.setCurrentSection(entry == null ? null : entry.getSection());
    }

    public boolean isInEndZone(final float fx) {
        return fx >= viewWidth - endMargin;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With no sections nothing is shown, so the gesture is not consumed.
                if(sections.size() == 0) return false;
                onRightSide = ViewUtils.instance.isRtl() ? isInEndZone(event.getX()) : isInLeftZone(event.getX());
                dragging = true;
                updateVisibility();
                interceptor.setAnimationsEnabled(false);
                scrollbarController.onDragStateChanged(this, true, pressedIndex);
                touchY = event.getY();
                if(!pressAnimator.isRunning()) {
                    pressAnimator.start();
                } else {
                    // A press during a running press animation reverses it instead of restarting,
                    // so the bounce grows back from its current fraction rather than jumping to
                    // zero.
                    pressAnimator.reverse();
                }
                // Same as firing another action MOVE.
                // Passing through.

            case MotionEvent.ACTION_MOVE:
                if(sections.size() == 0) return false;
                touchX = event.getX();
                touchY = event.getY();

                if(dragging) {
                    updateHandleFraction();
                    updateScrollPosition(true);
                    final int newIndex = sectionIndexAt(event.getY());
                    if (pressedIndex != newIndex) {
                        pressedIndex = newIndex;
                        setSelectedSection(sections.get(pressedIndex));
                        // Starts the tick loop right away when idle; while it is running, marking
                        // RESTING makes the pending tick pick up the new section instead of
                        // scrolling on every move.
                        if(scrollState == SCROLL_STATE_IDLE) {
                            scrollState = SCROLL_STATE_RUNNING;
                            onScrollTick();
                        } else if(scrollState == SCROLL_STATE_RUNNING) {
                            scrollState = SCROLL_STATE_RESTING;
                        }
                    }
                    positionHandle();
                    return true;
                } else {
                    positionHandle();
                    return false;
                }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endDrag(true);

        }

        return false;
    }

    public void scrollToSection(final ScrollSectionList.SectionEntry section) {
        ((LinearLayoutManager)recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(section.getIndex(), scrollOffset);
    }

    public void scrollToPosition(final int position) {
        ((LinearLayoutManager)recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(position, scrollOffset);
    }

    public void stopScroll() {
        recyclerView.stopScroll();
    }

    public void endDrag(final boolean animate) {
        if (dragging) {
            // Resetting to IDLE makes any pending tick stop instead of scrolling once more after
            // the finger lifts.
            scrollState = SCROLL_STATE_IDLE;
            if(animate) {
                pressAnimator.reverse();
            } else {
                // Without animation the press state and track are reset at once to the resting
                // position.
                pressOffset = 0f;
                handleFraction = 0f;
                scrollPos = maxScrollPos;
                updateTrackRect(true);
            }
            pressedIndex = -1;
            setSelectedSection(null);
            dragging = false;
            updateVisibility();
            // Posted so that a new ACTION_DOWN arriving in the same frame sets dragging again and
            // the release notifications are skipped.
            new Handler().post(() -> {
                if(!dragging) {
                    interceptor.setAnimationsEnabled(true);
                    scrollbarController.onDragStateChanged(this, false, pressedIndex);
                }
            });
        }
    }

    /* package */ void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        viewWidth = width;
        recalculateLayout();
    }

    public boolean isInLeftZone(final float fx) {
        return fx <= horizontalMargin;
    }

    public void setColors(final int color, final int activeColor) {
        handle.setColors(color, activeColor);
    }

    @Override
    public void onLayoutChanged(LayoutInfo layoutInfo) {
        scrollOffset = layoutInfo.getScrollOffset();
        recalculateLayout();
    }
}
