package dralalio.launcher.util

import android.graphics.drawable.Drawable

/** The Google search button of the home list, shown with [icon]; a tap opens Google search. */
class GoogleButton(val icon: Drawable)
