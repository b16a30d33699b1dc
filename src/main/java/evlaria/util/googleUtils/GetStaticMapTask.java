/*
 * Downloads a static map image centred on a coordinate and decodes it into a Bitmap off the main
 * thread. The task is executed with two Double parameters, latitude then longitude. doInBackground
 * builds a fixed zoom-18, 280x200 map request and sends it with the Apache HttpClient. It decodes
 * the body only when the reply is HTTP 200.
 */
package evlaria.util.googleUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetStaticMapTask extends AsyncTask<Double, Void, Bitmap> {
    @Nullable
    @Override
    public Bitmap doInBackground(final Double... params) {
        // At least two params are required; fewer makes this indexing throw
        // ArrayIndexOutOfBoundsException.
        final double latitude = params[0];
        final double longitude = params[1];
        final String URL= "http://maps.google.com/maps/api/staticmap?center="+latitude+","+longitude+"&zoom=18&size=280x200&sensor=false";
        // Stays null on a null or non-200 response, on an I/O or state failure, or when
        // BitmapFactory cannot decode the body.
        Bitmap bitmap = null;
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpGet httpget = new HttpGet(URL);
        try {
            final HttpResponse resp = httpclient.execute(httpget);
            if (resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final InputStream is = resp.getEntity().getContent();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // every path, including the failing ones.
            httpclient.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(final Bitmap result) {
        final BitmapDrawable dr = new BitmapDrawable(null, result);
        throw new NullPointerException();
    }
}
