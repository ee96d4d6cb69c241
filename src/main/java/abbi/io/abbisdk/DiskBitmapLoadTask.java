package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * Load Bitmaps from disk and deliver them to their destinations,
 * falling back to a download when no bitmap is found
 */
public class DiskBitmapLoadTask extends AsyncTask {

    private WeakReference<Context> contextRef;

    @Nullable
    private WeakReference<ImageView> imageViewRef;
    @Nullable
    private WeakReference<CtaButton> iconRef;
    @Nullable
    private WeakReference<IconHolder> callbackRef;
    private String url;
    private String fileName;

    DiskBitmapLoadTask(@Nullable IconHolder holder, Context context, String url, String fileName) {
        contextRef = new WeakReference<>(context);
        callbackRef = new WeakReference<>(holder);
        this.url = url;
        this.fileName = fileName;
    }

    DiskBitmapLoadTask(@Nullable CtaButton iconHolder, Context context, String url, String fileName) {
        contextRef = new WeakReference<>(context);
        iconRef = new WeakReference<>(iconHolder);
        this.url = url;
        this.fileName = fileName;
    }

    DiskBitmapLoadTask(@Nullable ImageView imageView, Context context, String url, String fileName) {
        contextRef = new WeakReference<Context>(context);
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Static function that determined how many times we should scale down the image
     *
     * @param options   : BitmapFactory.Options reference that contains the original image properties
     * @param reqWidth  : width to be scaled to in pixels
     * @param reqHeight : height to be scaled to in pixels
     * @return int sampleSize, which represents how many times we should divide original image size by 2
     */
    private static int calculateSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        // Example: for 4000x3000 and a requested 1000x700, the halves are 2000x1500. The sample
        // size doubles 1→2→4, and stops at 4 because 1500/4 = 375 < 700.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Load bitmap from disk with its original size
     *
     * @param filename : the name of file to load from local storage
     * @return the loaded Bitmap, or null if it could not be loaded
     */
    @Nullable
    private Bitmap loadFromDisk(String filename) {
        try {
            if (contextRef.get() != null) {
                FileInputStream fis = contextRef.get().openFileInput(filename);
                Bitmap returnedBitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                return returnedBitmap;
            }
        } catch (Exception err) {
            WalkMeLogger.logError("===ERR getImageBitmapFromDisk " + filename + " , err " + err.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Load Bitmap with a sampleSize option.
     *
     * @param filename  : the name of file to load from local storage
     * @param reqWidth  : required width after scaling
     * @param reqHeight : required height after scaling
     * @return Bitmap after scaling, if no file is found to scale return null
     */
    @Nullable
    private Bitmap loadFromDiskScaled(String filename, int reqWidth, int reqHeight) {
        try {
            if (contextRef.get() != null) {
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                FileInputStream fis = contextRef.get().openFileInput(filename);
                // First pass reads only the dimensions, without allocating pixels. The stream is
                // then reopened, because the first decode has consumed it.
                bmOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(fis, null, bmOptions);

                final BitmapFactory.Options bm2options1 = new BitmapFactory.Options();
                bm2options1.inSampleSize = calculateSampleSize(bmOptions, reqWidth, reqHeight);

                fis.close();
                // get new BM that contains scaled image (reduce memory usage)
                bm2options1.inJustDecodeBounds = false;

                fis = contextRef.get().openFileInput(filename);
                Bitmap returnedBitmap = BitmapFactory.decodeStream(fis, null, bm2options1);
                fis.close();
                return returnedBitmap;
            }
        } catch (Exception err) {
            WalkMeLogger.logError("===ERR getImageBitmapFromDiskWithReqSize " + filename + " , err " + err.getLocalizedMessage());
        }
        return null;
    }

    @Nullable
    @Override
    protected Bitmap doInBackground(@NonNull Object[] params) {
        final String[] lookup = (String[]) params;
        try {
            if (contextRef != null && contextRef.get() != null) {
                final String filename = lookup[0];
                // One argument means load at full size; three arguments mean width and height for
                // a scaled decode.
                if (lookup.length == 1) {
                    return loadFromDisk(filename);
                } else {
                    final int reqWidth = Integer.parseInt(lookup[1]);
                    final int reqHeight = Integer.parseInt(lookup[2]);
                    return loadFromDiskScaled(filename, reqWidth, reqHeight);
                }
            }
        } catch (Exception err) {
            WalkMeLogger.logError("failed to get ImageBitmap " + err.getMessage());
        }
        return null;
    }

    /**
     * Deliver bitmap result to views, or download it when nothing was loaded
     *
     * @param returnedBitmap : the loaded bitmap, or null
     */
    protected void deliverBitmap(@Nullable Bitmap returnedBitmap) {
        super.onPostExecute(returnedBitmap);
        try {
            if (returnedBitmap != null) {
                if (imageViewRef != null && imageViewRef.get() != null) {
                    imageViewRef.get().setImageBitmap(returnedBitmap);
                } else if (iconRef != null && iconRef.get() != null) {
                    iconRef.get().setIcon(returnedBitmap);
                } else if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get().setBitmap(returnedBitmap);
                }
            } else {

                if (imageViewRef != null && imageViewRef.get() != null) {
                    new ImageDownloadTask(imageViewRef.get()).execute(url, fileName, AnalyticsManager.getInstance().getApi().getProxyGatewayUrl());
                } else if (iconRef != null && iconRef.get() != null) {
                    new ImageDownloadTask(iconRef.get()).execute(url, fileName, AnalyticsManager.getInstance().getApi().getProxyGatewayUrl());
                } else if (callbackRef != null && callbackRef.get() != null) {
                    new ImageDownloadTask(callbackRef.get()).execute(url, fileName, AnalyticsManager.getInstance().getApi().getProxyGatewayUrl());
                }
            }
        } catch (Exception err) {
            WalkMeLogger.logError("failed to set bitmap " + err.getMessage());
        }
    }

    @Override
    protected void onPostExecute(@Nullable Object returnedBitmap) {
        deliverBitmap((Bitmap) returnedBitmap);
    }
}
