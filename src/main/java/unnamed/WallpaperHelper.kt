package unnamed

import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper

object WallpaperHelper {
    /** Colour changes are delivered on the main thread. */
    fun addColorsListener(wallpaperManager: WallpaperManager, listener: WallpaperManager.OnColorsChangedListener) {
        wallpaperManager.addOnColorsChangedListener(listener, Handler(Looper.getMainLooper()))
    }
}
