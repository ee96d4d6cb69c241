/*
 * An ImageCallback that stores the bitmap it is handed, so the icon can be read later. The icon
 * stays null until the loader calls back, and again if loading failed.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Holds an icon bitmap that ImageLoader fills in once it is loaded; until then it holds null.
 */
public class IconHolder implements ImageCallback {
    @Nullable
    private Bitmap bitmap;

    @Override
    public void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the same field as getBitmap.
     */
    @Nullable
    public Bitmap getIcon() {
        return bitmap;
    }
}
