// Test host only: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
// Android 15 framework jar the tests run on lacks, so WallpaperManager could not load at all.
package android.app.wallpaper;

public final class WallpaperDescription {
    /**
     * Returns a new, empty array on every call, so no crop hints are ever reported.
     */
    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return new android.util.SparseArray<>();
    }
}
