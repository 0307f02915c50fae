package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.core.LauncherApplication

class CustomTextView : AppCompatTextView {
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(
		context: Context,
		attrs: AttributeSet?,
		defStyleAttr: Int
	) : super(context, attrs, defStyleAttr) {
		// Every instance takes its typeface from the font manager at construction, so a later
		// font change does not reach views already inflated.
		setTypeface(LauncherApplication.getLauncher(context).fontManager.getTypefaceOrDefault())
	}
}
