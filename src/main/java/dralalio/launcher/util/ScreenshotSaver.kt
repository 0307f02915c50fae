/*
 * Draws a view into a bitmap on the calling thread at construction, then writes that bitmap as a
 * PNG into the app's external pictures directory on the IO dispatcher. On success it shows a toast
 * with the file name and folder on the main thread; on any exception it deletes the partial file
 * and reports through ErrorNotifier.
 */
package dralalio.launcher.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ErrorNotifier
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

class ScreenshotSaver(val launcher: LauncherActivity, scope: CoroutineScope, view: View)
{
	private val context get() = launcher.context

	init
	{
		val w = view.width
		val h = view.height
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

		view.draw(Canvas(bitmap))

		scope.launch(Dispatchers.IO) {
			val path =
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
			val dir = File(path)
			dir.mkdirs()
			val fileName = "Screenshot_${DateFormat.format("yy-MM-dd_HH:mm:ss",
				Calendar.getInstance())}.png"
			val f = File(dir, fileName)
			// The name has one-second resolution, so a second capture within the same second
			// replaces the earlier file.
			if (f.exists()) {
				f.delete()
			}
			try {
				FileOutputStream(f).use { outputStream ->
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
					outputStream.flush()
				}
				withContext(Dispatchers.Main) {
					Toast.makeText(context, "created $fileName in ${dir.absolutePath}", Toast.LENGTH_SHORT).show()
				}
			} catch (e: Exception) {
				e.printStackTrace()
				f.delete()
				withContext(Dispatchers.Main) {
					ErrorNotifier.report(context)
				}
			}
		}
	}
}
