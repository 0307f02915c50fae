package unnamed

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil

// The material-dialogs types that HtmlMessageView, DialogExtensions and FontResolverKt name.
typealias MessageDialog = MaterialDialog
typealias ListenerDialog = MaterialDialog
typealias ResourceHost = MaterialDialog
typealias DialogUtil = MDUtil

/** Checks that a font is given as a resource or as a theme attribute. */
object ResourceTrace {
    fun log(method: String, attrRes: Int?, resId: Int?) = MDUtil.assertOneSet(method, attrRes, resId)
}

/** Loads a font resource. */
object FontLoader {
    fun load(context: Context, id: Int): Typeface? = ResourcesCompat.getFont(context, id)
}
