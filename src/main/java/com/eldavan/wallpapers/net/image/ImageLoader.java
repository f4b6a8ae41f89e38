/*
 * Each get queues a task on four daemon threads. The task turns the source into a URL, maps it to
 * a cache file, downloads the file only when it is absent, then decodes and scales it. The
 * listener is then called on the main thread with either an ImageContainer or an ErrorInfo.
 * Downloads land in a .part file that is renamed once complete, so an existing cache file is taken
 * as whole and is not fetched again. I/O errors and undecodable data both become an ErrorInfo with
 * no status.
 */
package com.eldavan.wallpapers.net.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.net.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread and answers on it. A source is a full URL or a bucket key,
 * which is fetched unsigned (a private bucket answers 403 and the caller retries with a presigned
 * URL). Downloaded images are kept on disk, keyed by the URL without its query, so a signed URL
 * and its key share one entry.
 */
public final class ImageLoader {

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Four threads bound how many downloads run at once; daemon threads do not keep the process
     * alive, and the pool is not shut down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "image-loader");
        thread.setDaemon(true);
        return thread;
    });

    public ImageLoader(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Sizes of 0 mean the image is not scaled.
     */
    public void get(String url, ImageListener listener) {
        get(url, listener, 0, 0);
    }

    /**
     * A maxWidth or maxHeight above 0 scales the image down to fit, keeping its aspect ratio.
     */
    public void get(final String url, final ImageListener listener, final int maxWidth, final int maxHeight) {
        executor.execute(() -> {
            try {
                final ImageContainer container = new ImageContainer(load(url, maxWidth, maxHeight));
                // Both outcomes are posted to the main looper, so listeners can touch views
                // directly.
                mainHandler.post(() -> listener.onResponse(container));
            } catch (final ErrorInfo error) {
                mainHandler.post(() -> listener.onErrorResponse(error));
            }
        });
    }

    private Bitmap load(String source, int maxWidth, int maxHeight) throws ErrorInfo {
        try {
            // A source that does not start with "http" is a bucket key, turned into the bucket's
            // plain object URL without a signature.
            URL url = source.startsWith("http")
                    ? new URL(source) : ServerConfig.s3Client.getUrl(ServerConfig.bucketName, source);
            String plain = url.toString();
            // The query is cut before hashing, so a presigned URL and the plain URL of the same
            // key share one name-based UUID, which also gives a fixed-length file name.
            int query = plain.indexOf('?');
            File file = new File(cacheDir, UUID.nameUUIDFromBytes(
                    (query < 0 ? plain : plain.substring(0, query)).getBytes(StandardCharsets.UTF_8)).toString());
            if (!file.exists()) {
                download(url, file);
            }
            Bitmap bitmap = decode(file, maxWidth, maxHeight);
            // Undecodable data is deleted so that the next request downloads it again instead of
            // failing from the cache.
            if (bitmap == null) {
                file.delete();
                throw new ErrorInfo(null, "Not an image: " + source);
            }
            return bitmap;
        } catch (IOException e) {
            throw new ErrorInfo(null, e.toString());
        }
    }

    private void download(URL url, File file) throws IOException, ErrorInfo {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode sends the request. Any status but 200 fails with the code kept,
            // which lets a caller react to 403 by retrying with a presigned URL.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ErrorInfo(new ErrorInfo.NetworkResponse(status), "HTTP " + status + " for " + url);
            }
            // The cache folder may not exist yet at the first download.
            cacheDir.mkdirs();
            File partial = new File(cacheDir, file.getName() + ".part");
            // Try-with-resources closes both streams before the rename; a transfer that breaks off
            // leaves only the .part file behind.
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                in.transferTo(out);
            }
            partial.renameTo(file);
        } finally {
            // Also runs for error statuses, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static Bitmap decode(File file, int maxWidth, int maxHeight) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; data that
        // is not an image leaves them non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }
        // The smaller of the two fitting ratios, capped at 1, so images are never enlarged.
        // Example: 2000x1000 with maxWidth 500 and maxHeight 0 gives min(0.25, 1.0) = 0.25.
        double scale = Math.min(1.0, Math.min(maxWidth > 0 ? (double) maxWidth / sourceWidth : 1.0,
                maxHeight > 0 ? (double) maxHeight / sourceHeight : 1.0));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the decoded image would still be at least the target size.
        // Example: scale 0.25 goes 1 → 2 (0.5 ≤ 1) → 4 (1.0 ≤ 1) and stops at 2.0, so 2000x1000
        // decodes straight to 500x250.
        while (options.inSampleSize * 2 * scale <= 1.0) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Truncated, with at least one pixel per side.
        int width = Math.max(1, (int) (sourceWidth * scale));
        int height = Math.max(1, (int) (sourceHeight * scale));
        // A final resize runs only when the power-of-two decode missed the target. Example: scale
        // 0.3 on a width of 1000 samples by 2 to 500, then scales to 300.
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public interface ImageListener {
        void onResponse(ImageContainer response);

        void onErrorResponse(ErrorInfo error);
    }

    /**
     * The answer of a successful load.
     */
    public static final class ImageContainer {
        public final Bitmap bitmap;

        ImageContainer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
