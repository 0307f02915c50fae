/*
 * Turns an icon Uri and label into a Drawable, trying the Uri first, then a one-letter icon, then
 * a tinted link icon. The private helpers below read an android.resource Uri's authority as a
 * package name and its path as a resource id or a type and name. They throw
 * IllegalArgumentException when they cannot, which getIconDrawable catches like any other
 * exception.
 */
package dralalio.launcher.util

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.icon.ScaledBitmapDrawable
import dralalio.launcher.sesame.IconDrawable
import dralalio.launcher.sesame.InsetWrapperDrawable
import dralalio.launcher.sesame.LetterIconDrawable
import ninja.sesame.lib.bridge.v1.SesameShortcut
import unnamed.DrawableLoader
import unnamed.getColorCompat

object IconResolver {

    fun getIconDrawable(
        context: Context, uri: Uri?, label: CharSequence,
        backgroundColor: Int = context.getColorCompat(R.color.sesame_shortcut_background_color),
        iconColorProvider: () -> Int
    ): Drawable {
        var iconDrawable = uri?.let { uriValue ->
            try {
                // A content Uri yields a Bitmap that the trailing let wraps in a
                // ScaledBitmapDrawable. The resource branch returns from the outer let early and
                // skips that wrap, and other schemes give null.
                when (uriValue.scheme) {
                    ContentResolver.SCHEME_CONTENT -> MediaStore.Images.Media.getBitmap(context.contentResolver, uriValue)
                    ContentResolver.SCHEME_ANDROID_RESOURCE -> return@let getAndroidResourceDrawable(context, uriValue)?.let { drawable ->
                        if (uriValue.getBooleanQueryParameter("commonIcon", false)) {
                            val wrapped = DrawableCompat.wrap(drawable).mutate()
                            IconDrawable(context, wrapped, iconColorProvider(), backgroundColor)
                        } else {
                            InsetWrapperDrawable(drawable, 0.9166667f)
                        }
                    }
                    else -> null
                }?.let { bitmap ->
                    ScaledBitmapDrawable(bitmap, 0.9166667f)
                }
            } catch (ignored: Exception) {
                // Any failure, including the helpers' IllegalArgumentException, falls through to
                // the letter icon.
                null
            }
        }

        iconDrawable = iconDrawable ?: run {
            // singleOrNull gives a character only for a label exactly one character long, such as
            // "A"; empty or longer labels fall to the link icon.
            label.singleOrNull()?.let { LetterIconDrawable(context, it) }
        }

        // This fallback passes no backgroundColor, and iconColorProvider is invoked only on the
        // paths that tint.
        return iconDrawable ?: run {
            val drawable = context.getDrawable(R.drawable.ic_baseline_link_24px)!!
            IconDrawable(context, drawable, iconColorProvider())
        }
    }

    fun getShortcutIcon(
        context: Context,
        shortcut: SesameShortcut,
        backgroundColor: Int,
        iconColorProvider: () -> Int
    ): Drawable {
        return getIconDrawable(
            context, shortcut.iconUri, shortcut.plainLabel,
            backgroundColor,
            iconColorProvider
        )
    }

    /**
     * A Uri without an authority gives null here, so the caller moves on to the letter icon.
     */
    private fun getAndroidResourceDrawable(context: Context, uri: Uri): Drawable? =
        uri.authority?.let { providerAuthority ->
            val ctx = getPackageContext(context, uri, providerAuthority)
            DrawableLoader.getDrawable(ctx, resolveResourceId(ctx, uri))
        }

    private fun getPackageContext(context: Context, uri: Uri, packageName: String): Context {
        if (packageName == context.packageName) {
            return context
        }
        try {
            return context.createPackageContext(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // fall back to our own context when the authority contains our package name
            if (packageName.contains(context.packageName)) {
                return context
            }
            //unrecognized
            throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", e)
        }
    }

    /**
     * For example, a path of /123 is read as id 123, and /drawable/icon as type drawable and name
     * icon; any other segment count is rejected.
     */
    private fun resolveResourceId(context: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            1 -> parseNumericId(uri)
            2 -> resolveResourceIdFromPath(context, uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    private fun resolveResourceIdFromPath(context: Context, uri: Uri): Int {
        val pathSegments = uri.pathSegments
        val providerAuthority = uri.authority

        val type = pathSegments[0]
        val name = pathSegments[1]

        // getIdentifier returns 0 when nothing matches, so the lookup retries among the platform's
        // own resources before throwing.
        var res = context.resources.getIdentifier(name, type, providerAuthority)
        if (res == 0) {
            res = Resources.getSystem().getIdentifier(name, type, "android")
        }
        if (res == 0) {
            throw IllegalArgumentException("Failed to find resource id for: $uri")
        }
        return res
    }

    private fun parseNumericId(uri: Uri): Int {
        val pathSegments = uri.pathSegments
        return try {
            val resId = pathSegments[0]
            resId.toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
        }
    }

}
