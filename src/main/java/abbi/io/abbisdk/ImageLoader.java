package abbi.io.abbisdk;

import android.app.Application;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton that maps image URLs to local file names and starts disk loads; it also prunes expired
 * downloaded assets.
 */
public class ImageLoader {

    @NonNull
    private String cacheName = PromoStore.appPackage + ".assets.cache";

    @Nullable
    private static volatile ImageLoader instance = null;
    private static final Object lock = new Object();

    /**
     * The receivers registered per icon key; they are kept here until replaced or cleared.
     */
    @NonNull
    private final Map<String, ImageCallback> callbacks = new HashMap<>();


    @NonNull
    public static ImageLoader getInstance() {
        // Double-checked locking; the volatile field makes the published instance fully visible to
        // other threads.
        ImageLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns the last path segment of the url
     *
     * @param url : url path to the resource
     * @return String filename
     */
    private String fileNameOf(@NonNull String url) {
        try {
            // Only the last path segment is used as the file name, so two URLs that end in the
            // same name share one cached file.
            String[] arr = url.split("/");
            return arr[arr.length - 1];
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Returns the url to download an image from. A link without a scheme is an icon key, a path
     * on the assets host.
     *
     * @param link : url or icon key of the image
     * @return String url
     */
    private String urlOf(@NonNull String link) {
        if (link.contains("://")) {
            return link;
        }
        try {
            return new URL(new URL(ApiClient.getAssetsUrl()), link.startsWith("/") ? link : "/" + link).toString();
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR urlOf " + link + " , err " + e.getLocalizedMessage());
        }
        return link;
    }

    /**
     * Deletes an asset
     *
     * @param filename : filename to remove from storage
     */
    private void deleteImage(@NonNull String filename) {
        try {
            File file = new File(ABBI.getApp().getFilesDir(), filename);
            file.delete();
        } catch (Exception err) {
            WalkMeLogger.logError("===ERR deleteImage FAILED " + filename + " , err " + err.getLocalizedMessage());
        }
    }

    /**
     * Checks the stored assets and deletes those downloaded more than 14 days ago.
     */
    private void clearExpiredAssets() {
        try {
            Object settings = PromoStore.getInstance().getUserValue(cacheName, "assets.key");
            if (settings == null) return;

            final JSONObject downloadTimes = new JSONObject(settings.toString());
            WalkMeLogger.logWarning("initAssetsCache - assets found " + downloadTimes.toString());
            Iterator keys = downloadTimes.keys();
            while (keys.hasNext()) {
                final String url = (String) keys.next();
                try {
                    final String filename = fileNameOf(url);

                    // 14 days in milliseconds: 14 * 24 * 60 * 60 * 1000 = 1,209,600,000.
                    long checkVal = 14 * 24 * 60 * 60 * 1000L;

                    long currentTime = System.currentTimeMillis();
                    // Entries without a stored time default to 0, so they always count as expired.
                    long downloadTime = downloadTimes.optLong(url, 0);

                    // Per-entry failures are swallowed so that one bad entry does not stop the
                    // rest of the scan.
                    if (downloadTime + checkVal < currentTime) {
                        deleteImage(filename);
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }

    /**
     * Initialize the Assets cache for the current running application
     */
    public void init() {
        clearExpiredAssets();
    }

    /**
     * Loads asset images and deliver them to @see DiskBitmapLoadTask
     *
     * @param imageLink : url path to image icon resource
     * @param cta       : object reference.
     */
    public void loadIcon(@NonNull String imageLink, @Nullable IconHolder cta) {
        final String filename = fileNameOf(imageLink);
        Application app = ABBI.getApp();
        if (app != null) {
            // Nothing is loaded when no application is available, so the target never receives a
            // bitmap.
            new DiskBitmapLoadTask(cta, app, urlOf(imageLink), filename).execute(new String[]{filename});
        }
    }

    /**
     * Loads asset images and deliver them to @see DiskBitmapLoadTask
     *
     * @param imageLink : url path to image icon resource
     * @param cta       : object reference.
     */
    public void loadIcon(@NonNull String imageLink, CtaButton cta) {
        final String filename = fileNameOf(imageLink);
        Application app = ABBI.getApp();
        if (app != null) {
            new DiskBitmapLoadTask(cta, app, urlOf(imageLink), filename).execute(new String[]{filename});
        }
    }

    /**
     * Loads asset images and deliver them to @see DiskBitmapLoadTask
     *
     * @param imageLink : url path to image icon resource
     * @param view      : image view object reference.
     */
    public void loadImage(@NonNull String imageLink, @Nullable ImageView view) {

        final String filename = fileNameOf(imageLink);
        Application app = ABBI.getApp();
        if (app != null) {
            new DiskBitmapLoadTask(view, app, urlOf(imageLink), filename).execute(new String[]{filename});
        }
    }

    public void loadScaledImage(@NonNull String imageLink, @Nullable ImageView view, int reqWidth, int reqHeight) {
        final String filename = fileNameOf(imageLink);
        Application app = ABBI.getApp();
        if (app != null) {
            // The sizes travel as strings; DiskBitmapLoadTask parses them back and treats three
            // arguments as a scaled load.
            new DiskBitmapLoadTask(view, app, urlOf(imageLink), filename).execute(new String[]{filename, Integer.toString(reqWidth), Integer.toString(reqHeight)});
        }
    }

    /**
     * Registers holder as the receiver of the icon under key and loads the icon into it.
     *
     * @param key    : icon key
     * @param holder : holder to fill with the bitmap
     */
    public void register(@NonNull String key, @NonNull IconHolder holder) {
        setCallback(key, holder);
        loadIcon(key, holder);
    }

    /**
     * Sets the receiver registered for an icon key; null removes it, so it is no longer kept.
     *
     * @param key      : icon key
     * @param callback : receiver, or null
     */
    public void setCallback(@NonNull String key, @Nullable ImageCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                callbacks.remove(key);
            } else {
                callbacks.put(key, callback);
            }
        }
    }
}
