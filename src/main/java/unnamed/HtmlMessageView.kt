@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // LinkTransformationMethod is internal to material-dialogs

package unnamed

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.message.LinkTransformationMethod
import com.afollestad.materialdialogs.utils.MDUtil

class HtmlMessageView(
    private val dialog: MaterialDialog,
    private val textView: TextView
) {
    private var isHtmlEnabled: Boolean = false

    fun setText(
        res: Int?,
        charSequence: CharSequence?,
    ) {
        // The resource id is resolved only when the given text is null.
        textView.text = charSequence.toHtml(isHtmlEnabled)
            ?: MDUtil.resolveString(dialog, res, html = isHtmlEnabled)
    }

    /**
     * Makes the message be parsed as HTML and its links clickable.
     * If [transformation] is given, it is applied to the links through a transformation method.
     */
    fun setTransformation(transformation: ((String) -> Unit)? = null): HtmlMessageView {
        // Stays on for this view once set; there is no call here that turns it off.
        isHtmlEnabled = true
        if (transformation != null) {
            textView.transformationMethod = LinkTransformationMethod(transformation)
        }
        textView.movementMethod = LinkMovementMethod.getInstance()
        return this
    }

    @Suppress("DEPRECATION")
    private fun CharSequence?.toHtml(formatHtml: Boolean): CharSequence? {
        if (this == null) return null
        return when {
            // Converting to String drops any spans already in the text before it is parsed as
            // HTML.
            formatHtml -> Html.fromHtml(this.toString())
            else -> this
        }
    }
}
