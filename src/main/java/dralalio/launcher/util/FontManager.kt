/*
 * Imports a font chosen by the user from a content Uri into a fixed file in app-private storage
 * and exposes it as the launcher typeface. Whether that file exists decides the loaded Typeface,
 * while the stored name under a preferences key decides hasCustomFont and fontName. importFont
 * reads the size and name, copies to a temp file, checks it by loading it, swaps it in with a
 * backup, then saves the name; resetFont clears the key and deletes the file. After either change,
 * the sync path restarts the app; otherwise the typeface is reloaded in place.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 自定义字体管理：从 Uri 导入字体文件并应用，也可恢复默认字体。
 */
class FontManager(
    private val context: Context,
    private val preferences: SharedPreferences,
) {
    companion object {
        /**
         * importFont uses a strictly-greater comparison, so a file of exactly this reported size
         * still passes.
         */
        private const val MAX_FONT_SIZE = 64_000_000L // 64MB
        private const val FILE_NAME = "launcher_font.ttf"
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
    }

    /** 当前生效的自定义字体，null 表示使用系统默认字体。 */
    var customTypeface: Typeface? = null
        private set

    class FileInfo(val name: String?, val size: Long)

    init {
        reloadTypeface()
    }

    private fun customFontFile(): File = File(context.filesDir, FILE_NAME)

    /**
     * Runs at construction and on the non-restart path after import or reset; the restart path
     * gets a fresh load from init in the new process.
     */
    private fun reloadTypeface() {
        customTypeface = loadTypeface(customFontFile())
    }

    private fun loadTypeface(file: File): Typeface? {
        if (!file.exists()) return null
        return try {
            val tf = Typeface.createFromFile(file)
            // A file that loads as Typeface.DEFAULT counts as unusable, the same as a load
            // exception; importFont relies on this to check the copied temp file.
            if (tf !== Typeface.DEFAULT) tf else null
        } catch (e: RuntimeException) {
            null
        }
    }

    /** 为 true 时同步提交配置并重启应用，否则异步提交并直接重载字体。 */
    private fun shouldCommitSync(): Boolean = DeviceConfig.isLowEnd && !DeviceConfig.canApplyAsync

    /** 是否已设置自定义字体。 */
    val hasCustomFont: Boolean get() =
        preferences.getString(KEY_CUSTOM_FONT_NAME, null) != null

    /** 当前生效的字体名称，用于设置界面展示。 */
    val fontName: String get() {
        // A missing key gives the default name; an empty stored name (import with a blank display
        // name) gives the fallback name through ifEmpty.
        val stored = preferences.getString(KEY_CUSTOM_FONT_NAME, null)
            ?: context.getString(R.string.font_name_default)
        return stored.ifEmpty { context.getString(R.string.font_name_fallback) }
    }

    /** 创建字体文件选择 Intent */
    fun createPickFontIntent(): Intent {
        return Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
    }

    /** 当前生效的全局字体，没有自定义字体时返回系统默认。 */
    fun getTypefaceOrDefault(): Typeface {
        return customTypeface ?: Typeface.DEFAULT
    }

    /** 从 Uri 导入字体。成功返回 true，失败返回 false。 */
    fun importFont(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > MAX_FONT_SIZE) return false
        val tmpFile = File(context.filesDir, "launcher_font_tmp.ttf")
        try {
            // A null stream from the resolver takes the elvis branch and returns false before any
            // temp file is written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmpFile).use { output -> input.copyTo(output) }
            } ?: return false
        } catch (e: IOException) {
            tmpFile.delete()
            return false
        }
        // Checking the temp copy first means a bad file never touches the font currently in use.
        if (loadTypeface(tmpFile) == null) {
            tmpFile.delete()
            return false
        }
        // 先把旧字体文件改名备份，替换失败时用于恢复
        var backupFile: File? = null
        if (customFontFile().exists()) {
            backupFile = File(customFontFile().parent, "launcher_font_old.ttf")
            if (!customFontFile().renameTo(backupFile)) {
                backupFile = null
            }
        }
        if (!tmpFile.renameTo(customFontFile())) {
            // Puts the old font back when the new one cannot be moved into place.
            backupFile?.renameTo(customFontFile())
            tmpFile.delete()
            return false
        }
        backupFile?.delete()
        // A null or blank display name stores "", which still makes hasCustomFont true; for
        // example "Roboto.ttf" is stored as "Roboto".
        saveFontName(fileInfo.name?.takeIf { it.isNotBlank() }?.let { stripExtension(it) } ?: "")
        if (shouldCommitSync()) {
            LauncherUtil.restartApp(context)
        } else {
            reloadTypeface()
        }
        return true
    }

    private fun saveFontName(name: String?) {
        // Passing null to putString removes the key, which is how resetFont clears hasCustomFont.
        preferences.edit().putString(KEY_CUSTOM_FONT_NAME, name).let {
            if (shouldCommitSync()) it.commit() else it.apply()
        }
    }

    /** 查询 uri 对应文件的显示名称与大小，查询失败返回 null。 */
    private fun queryFileInfo(uri: Uri): FileInfo? {
        return try {
            // A null cursor or an empty result makes this return null, and importFont then returns
            // false.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    val size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    FileInfo(name, size)
                } else null
            }
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            ErrorReporter.report(e)
            null
        }
    }


    /** 恢复默认字体，清除持久化配置与字体文件，重置内存中的 Typeface。 */
    fun resetFont() {
        val existing = preferences.getString(KEY_CUSTOM_FONT_NAME, null)
        // Nothing happens when no name is stored, even if a font file is present.
        if (existing != null) {
            saveFontName(null)
            customFontFile().delete()
            if (shouldCommitSync()) {
                LauncherUtil.restartApp(context)
            } else {
                reloadTypeface()
            }
        }
    }

    private fun stripExtension(name: String): String {
        // Cuts at the last dot: "My.Font.ttf" becomes "My.Font".
        val dotIndex = name.lastIndexOf('.')
        return if (dotIndex >= 0) name.substring(0, dotIndex) else name
    }
}
