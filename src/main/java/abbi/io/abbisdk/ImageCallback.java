package abbi.io.abbisdk;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Receives an icon bitmap loaded by ImageLoader.
 */
public interface ImageCallback {
    /**
     * Called with the loaded bitmap, or null when it could not be loaded.
     */
    void setBitmap(@Nullable Bitmap bitmap);
}
