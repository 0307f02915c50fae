/*
 * Text view that draws in the launcher font manager's typeface with bold style; the one- and
 * two-argument constructors delegate to the three-argument one, so each construction path applies
 * the typeface.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.core.LauncherApplication

class BoldCustomTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    {
        val launcher = LauncherApplication.getLauncher(context)
        setTypeface(launcher.fontManager.getTypefaceOrDefault(), Typeface.BOLD)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)
}
