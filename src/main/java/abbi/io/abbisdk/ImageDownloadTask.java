package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

// downloads a bitmap and delivers it to an image view, icon or callback
public class ImageDownloadTask extends AsyncTask {

    @Nullable
    private WeakReference<ImageView> imageViewRef;
    @Nullable
    private WeakReference<CtaButton> iconRef;
    @Nullable
    private WeakReference<IconHolder> callbackRef;

    /**
     * Only one target reference is set per task. deliverResult checks them in the order image
     * view, icon, callback.
     */
    ImageDownloadTask(IconHolder holder) {
        callbackRef = new WeakReference<>(holder);
    }

    ImageDownloadTask(CtaButton cta) {
        iconRef = new WeakReference<>(cta);
    }

    ImageDownloadTask(ImageView imageView) {
        imageViewRef = new WeakReference<>(imageView);
    }

    /**
     * @param stream : bitmap to store
     * @param name   : filename to store the bitmap under
     *               <p>
     *               store downloaded image bitmap to disk
     */
    private void saveBitmap(@NonNull Bitmap stream, String name) {
        try {
            final Application app = AbbiCore.getApplication();
            if (app != null) {
                FileOutputStream fStream = app.openFileOutput(name, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                stream.compress(Bitmap.CompressFormat.PNG, 90, fStream);
                fStream.close();
            }
        } catch (Exception err) {
            WalkMeLogger.logError("===ERR saveImage FAILED save image " + name + " , err " + err.getLocalizedMessage());
        }
    }

    /**
     * @param args : list of arguments [0] : refer to the url path to the image resource,  [1]: filename, [2]: baseURL
     *             <p>
     *             if baseURL is set, downloads from it and sends the image url as origin header
     *             otherwise downloads from the image url
     */
    @Nullable
    @Override
    protected Bitmap doInBackground(@NonNull final Object[] args) {
        try {
            String origin = null;
            URL url;
            // Argument 2 is the base URL. When it is present the request goes there and the image
            // URL is sent in the WM-Origin-Url header.
            if (args[2] != null) {
                url = new URL(args[2].toString());
                origin = args[0].toString();
            } else {
                url = new URL(args[0].toString());
            }
            URLConnection connection = url.openConnection();
            if (!TextUtils.isEmpty(origin)) {
                connection.setRequestProperty("WM-Origin-Url", origin);
            }
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            Bitmap returnedBitmap = BitmapFactory.decodeStream(bufferedInputStream, null, bmOptions);
            bufferedInputStream.close();
            inputStream.close();

            // Only decoded bitmaps are written, under the file name from argument 1, so later
            // loads find them on disk.
            if (returnedBitmap != null && args.length > 1) {
                saveBitmap(returnedBitmap, args[1].toString());
            }
            return returnedBitmap;
        } catch (IOException e) {
            WalkMeLogger.logError("Failed to retrieve image from S3");
        }
        return null;
    }

    /**
     * put image to object views [imageView, iconView] or callback
     *
     * @param returnedBitmap : downloaded bitmap
     */
    protected void deliverResult(Bitmap returnedBitmap) {

        // Delivers even a null bitmap, so a failed download sets the view or icon to null.
        super.onPostExecute(returnedBitmap);
        // Targets that have already been collected are skipped silently.
        if (imageViewRef != null && imageViewRef.get() != null) {
            imageViewRef.get().setImageBitmap(returnedBitmap);
        } else if (iconRef != null && iconRef.get() != null) {
            iconRef.get().setIcon(returnedBitmap);
        } else if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().setBitmap(returnedBitmap);
        }
    }

    @Override
    protected void onPostExecute(Object returnedBitmap) {
        deliverResult((Bitmap) returnedBitmap);
    }
}
