// Stand-in for a framework class that Android 15 (SDK 35) lacks: Robolectric 4.18.1's
// ShadowWallpaperManager names it, so without it every WallpaperManager.getInstance fails
// under Robolectric. Only getCropHints(), which that shadow calls, is here.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    private final SparseArray<Rect> cropHints = new SparseArray<Rect>();

    public SparseArray<Rect> getCropHints() {
        return cropHints;
    }
}
