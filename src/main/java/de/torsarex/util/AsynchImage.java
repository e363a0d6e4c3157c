/*
 * Downloads one image over HTTP on a background thread, decodes it with BitmapFactory and, back on
 * the UI thread, puts it into an ImageView and dismisses an optional progress dialog. Because the
 * view is held only weakly, a view that is gone when the download ends is skipped, but the dialog
 * is still dismissed.
 */
package de.torsarex.util;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *klasse lädt bilder vom server asynchron und setzt sie in die ImageView.
 * **/
public class AsynchImage extends AsyncTask<String, Void, Bitmap> {

    // Weak reference to the image view
    private final WeakReference<ImageView> imageViewReference;

    /**
     * May be null. When set, it is dismissed once the task finishes, whether or not a bitmap
     * arrived.
     */
    ProgressDialog dialog;

    private String url;

    public AsynchImage(ImageView i, ProgressDialog pd) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(i);
        dialog = pd;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is read, so calling execute with no arguments makes this throw.
        url = params[0];
        Log.d("MYLOG","LOADPIC: " + url);
        return downloadBitmap(url);
    }


    /**
     * download bitmap mit prüfung des response codes
     */

    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        try{
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection)uri.openConnection();
            // Asking for the status sends the request. Any code other than 200, such as 404,
            // yields null, and the body is never read.
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                // decodeStream gives null when the bytes are not a decodable image, so a 200
                // response with bad data also ends as null.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }

        } catch (Exception e) {
            Log.d("URLCONNECTIONERROR", e.toString());
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.w("ImageDownloader", "Error downloading image from " + url);

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // A null bitmap from a failed download clears whatever image the view showed.
                    imageView.setImageBitmap(bitmap);
                }
            }
            if(dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPreExecute() {
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
        }
    }

}
