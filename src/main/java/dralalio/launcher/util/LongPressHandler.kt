/*
 * Detects a long press on a view by posting a runnable delayed by the system long-press timeout.
 * Starting posts it and cancelling removes it, and both reset the triggered flag. When it fires,
 * the long click runs at most once, and isLongPressTriggered reports whether it was handled.
 */
package dralalio.launcher.util

import android.view.View
import android.view.ViewConfiguration

/**
 * 视图长按识别器。
 *
 * 开始检查后延迟系统长按时长，若 view 仍挂在父视图上、持有窗口焦点且尚未触发过，
 * 则调用 longClickListener（没有 listener 时调用 performLongClick）。
 */
class LongPressHandler(
    val view: View,
    val longClickListener: View.OnLongClickListener?,
) {
    private var longPressTriggered = false
    private var checkRunnable: LongPressRunnable? = null
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()

    val isLongPressTriggered: Boolean get() = longPressTriggered

    /** 开始长按检查 */
    fun startLongPressCheck() {
        longPressTriggered = false
        // One runnable instance is reused so that cancel can remove the exact callback that was
        // posted.
        if (checkRunnable == null) checkRunnable = LongPressRunnable()
        view.postDelayed(checkRunnable, longPressTimeout.toLong())
    }

    /** 取消长按检查 */
    fun cancelLongPressCheck() {
        longPressTriggered = false
        checkRunnable?.let {
            view.removeCallbacks(it)
            checkRunnable = null
        }
    }

    inner class LongPressRunnable : Runnable {
        override fun run() {
            if (view.parent == null || !view.hasWindowFocus() || isLongPressTriggered) return
            // 先触发 listener，处理成功后再取消 pressed 状态
            val handled = longClickListener?.onLongClick(view) ?: view.performLongClick()
            // The flag is set only when handled; otherwise it stays false and the pressed state is
            // left as is.
            if (handled) {
                view.isPressed = false
                longPressTriggered = true
            }
        }
    }
}
