/*
 * GZIP-compresses strings to bytes and back, and shrinks Bitmaps to JPEG bytes under a size cap.
 * Every bitmap path goes through compressBitmapToMaxSize, which re-encodes at lower quality until
 * the output fits. BitmapWorkerTask runs that work off the main thread and reports the outcome to
 * an OnCompressListener.
 */
package evlaria.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
    public static byte[] compress(String text) throws IOException {
        if (text == null)
            return null;

        byte[] blob = null;
        ByteArrayOutputStream memoryStream = new ByteArrayOutputStream(text.length());
        GZIPOutputStream gzipStream = new GZIPOutputStream(memoryStream);
        // getBytes uses the platform default charset while decompress reads UTF-8; the two agree
        // on Android, where the default is UTF-8.
        gzipStream.write(text.getBytes());
        // Closing the gzip stream writes its trailer; reading the buffer before this would give
        // truncated data.
        gzipStream.close();
        blob = memoryStream.toByteArray();
        memoryStream.close();
        return blob;
    }

    public static String decompress(InputStream compressedStream) throws IOException {
        if (compressedStream == null)
            return null;

        String result = null;

        GZIPInputStream zipStream = null;
        try {
            // 32 is the size of the internal buffer in bytes, not a limit on the input.
            zipStream = new GZIPInputStream(compressedStream, 32);
            InputStreamReader in = new InputStreamReader(zipStream, StandardCharsets.UTF_8);


            StringWriter sw = new StringWriter();
            char[] chunk = new char[1024];
            int count;

            // read returns -1 at end of stream; the loop also stops on 0.
            while ((count = in.read(chunk)) > 0)
                sw.write(chunk, 0, count);

            result = sw.toString();
        } finally {
            // Closing the gzip stream also closes compressedStream. If the constructor threw, e.g.
            // on a bad header, the raw stream is closed directly, so the caller's stream is closed
            // in every case.
            if (zipStream != null)
                zipStream.close();
            else
                compressedStream.close();
        }
        return result;
    }


    public interface OnCompressListener {
        void onCompressSuccess(@NonNull ByteArrayOutputStream result);
        void onCompressFailed();
        void onCompressCancelled();
    }

    public static class BitmapWorkerTask extends AsyncTask<Void, Void, ByteArrayOutputStream> {
        public boolean profileImage;

        public OnCompressListener listener;
        public Bitmap bitmap;

        public BitmapWorkerTask(Bitmap bitmap, boolean profileImage, OnCompressListener listener) {
            this.bitmap = bitmap;
            this.profileImage = profileImage;
            this.listener = listener;
        }

        @Override
        public ByteArrayOutputStream doInBackground(Void... params) {
            if (bitmap == null) {
                return null;
            }

            if (profileImage) {
                // Profile images start at quality 70 with a 3 MiB cap (3 × 1024 × 1024 = 3145728
                // bytes).
                return compressBitmapToMaxSize(bitmap, 70, 3145728);
            } else {
                return compressPhoto(bitmap);
            }
        }

        @Override
        public void onPostExecute(ByteArrayOutputStream compressedImage) {
            // onPostExecute runs on the main thread; with no listener, the result is dropped and
            // only logged.
            if (listener == null) {
                BringgLog.error("execute BitmapWorkerTask", "can't update UI - listener is null");
                return;
            }

            if (compressedImage != null) {
                listener.onCompressSuccess(compressedImage);
            } else {
                listener.onCompressFailed();
            }
        }

        @Override
        public void onCancelled() {
            // AsyncTask calls this instead of onPostExecute when the task was cancelled.
            super.onCancelled();

            if (listener != null) {
                listener.onCompressCancelled();
            }
        }
    }

    @Nullable
    public static ByteArrayOutputStream compress(@NonNull Bitmap bitmap) {
        // 512 KiB cap (524288 bytes), starting at quality 50.
        return compressBitmapToMaxSize(bitmap, 50, 524288);
    }

    public static ByteArrayOutputStream compressPhoto(@NonNull Bitmap bitmap) {
        return compressBitmapToMaxSize(bitmap, 50, 3145728);
    }

    @Nullable
    public static ByteArrayOutputStream compressBitmapToMaxSize(@NonNull Bitmap bitmap, int quality, int maxSize) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
            // error compressing image
            final String errorMessage = "compressing image failed, quality=" + quality + ", maxSize=" + maxSize + ", resultSize=" + byteArrayOutputStream.size();
            BringgLog.error("IMAGE_COMPRESS", errorMessage);
            return null;
        }

        // Each pass lowers quality by 10 and re-encodes from the original bitmap, stopping once
        // the output fits or quality reaches 10. E.g. starting at 50, the tries are 50, 40, 30, 20
        // and 10. If the output is still over maxSize at 10, it is returned anyway.
        while (byteArrayOutputStream.size() > maxSize && quality > 10) { // if result from compression is bigger then maxSize and quality bigger than 10, run compression again
            quality -= 10;
            BringgLog.info("Compress", "compressing image, quality=" + quality + ", maxSize=" + maxSize + ", resultSize=" + byteArrayOutputStream.size());
            // reset discards the previous, too-large encoding so the next one starts from an empty
            // buffer.
            byteArrayOutputStream.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
                // error compressing image
                final String errorMessage = "compressing image failed, quality=" + quality + ", maxSize=" + maxSize + ", resultSize=" + byteArrayOutputStream.size();
                BringgLog.error("IMAGE_COMPRESS", errorMessage);
                return null;
            }
        }

        BringgLog.info("Compress", "compressed quality=" + quality + ", maxSize=" + maxSize +  ", resultSize=" + byteArrayOutputStream.size());
        return byteArrayOutputStream;
    }
}
