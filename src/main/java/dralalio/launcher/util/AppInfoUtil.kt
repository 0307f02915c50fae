package dralalio.launcher.util

import android.content.pm.ApplicationInfo

/**
 * isHidden checks FLAG_SUSPENDED and nothing else.
 */
object AppInfoUtil {

    /**
     * A suspended app stays installed but cannot be opened.
     */
    fun isHidden(info: ApplicationInfo): Boolean = info.flags and ApplicationInfo.FLAG_SUSPENDED != 0
}
