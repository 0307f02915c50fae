package unnamed

import android.app.Activity
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

/**
 * Builds a material dialog step by step; [show] shows it.
 */
class DialogBuilder(activity: Activity) {
    /**
     * One dialog per builder; every step changes it in place.
     */
    private val dialog = MaterialDialog(activity)

    fun title(@StringRes res: Int) {
        dialog.title(res = res)
    }

    fun message(text: CharSequence) {
        dialog.message(text = text)
    }

    /** Single choice list; picking an item calls [onChoice] and closes the dialog. */
    fun buildListChoice(@ArrayRes items: Int, initialSelection: Int = -1,
                        onChoice: (dialog: MaterialDialog, index: Int, text: CharSequence) -> Unit) {
        // The choice is reported as soon as an item is tapped, with no OK button; an
        // initialSelection of -1 preselects nothing.
        dialog.listItemsSingleChoice(res = items, initialSelection = initialSelection,
                waitForPositiveButton = false, selection = onChoice)
    }

    fun show() = dialog.show()
}
