package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This class provides functionality to download and cache bitmaps by their URIs.
 * Bitmaps are read from the on-disk cache when available, otherwise fetched from their URLs.
 * The on-disk cache lives in the app's files directory.
 */
public class ImageLoader {
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String logTag = ImageLoader.class.getSimpleName();

    private ExecutorService executor;

    Context context;
    private UriBitmapListener memoryCache;

    private final NetworkMonitor networkMonitor;
    private final DownloadTracker downloadTracker;

    public ImageLoader(UriBitmapListener memoryCache,
                       Context context,
                       ExecutorService executor,
                       NetworkMonitor networkMonitor,
                       DownloadTracker downloadTracker) {

        this.memoryCache = memoryCache;
        this.context = context;
        this.executor = executor;
        this.networkMonitor = networkMonitor;
        this.downloadTracker = downloadTracker;

        // Initialize disk cache in a background task
        executor.submit(new InitTask(this));
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * A loader for the context's disk cache that delivers to no bitmap loader; set up at SDK start.
     */
    public static ImageLoader from(Context context) {
        return new ImageLoader(null, context, Config.backgroundExecutor, new NetworkMonitor(), new DownloadTracker(null));
    }

    /**
     * Download a bitmap from URI and store it in in-memory cache
     *
     * @param uri Download URL
     */
    public void load(URI uri, int generation) {
        executor.submit(new LoadTask(this, uri, generation));
    }

    /**
     * Loads the bitmap for the URI from the on-disk cache or the network
     * and hands it to the in-memory cache
     *
     * @param uri Download URL
     */
    final void loadAndCache(URI uri, int generation) {

        // First check the disk cache for URIs whose scheme it serves
        if (usesCacheableScheme(uri)) {
            Bitmap image = readFromDisk(uri);
            if (image != null) {
                // Remove pending downloads immediately after fetching from disk
                downloadTracker.release(uri);
                memoryCache.onBitmap(uri, image, generation);
                return;
            }
        }

        // Fetch from the network
        Bitmap image = fetchFromNetwork(uri);
        downloadTracker.release(uri);
        if (image != null) {
            memoryCache.onBitmap(uri, image, generation);
        }
    }

    /**
     * Fetch resource from the network using the provided URI
     *
     * @param uri The URI to fetch
     * @return Fetched bitmap if it could be fetched
     *         null in case of errors
     */
    private Bitmap fetchFromNetwork(URI uri) {
        Bitmap image = null;

        // Check if device is offline
        if (networkMonitor.isOffline()) {
            SdkLog.debug(logTag, strings[6] + uri);
            return null;
        }

        // Another task might be trying to fetch this URI
        if (downloadTracker.isPending(uri)) {
            downloadTracker.awaitRelease(uri);
            return readFromDisk(uri);
        }

        // Download from network if it does not exist in the cache
        try {
            DeviceUtils.tagThreadForStats();
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(15 * 1000); // in ms
            connection.setReadTimeout(15 * 1000); // in ms
            connection.connect();
            InputStream in = new BufferedInputStream(connection.getInputStream());

            // Download the content
            byte[] content = StreamUtils.readFully(in);

            // Write to disk after download
            writeToDisk(uri, content);

            // Produce the bitmap
            image = BitmapFactory.decodeByteArray(content, 0, content.length);
        } catch (MalformedURLException ex) {
            SdkLog.infoForced(logTag, strings[7], ex);
            return null;
        } catch (SocketTimeoutException ex) {
            SdkLog.warningForced(logTag, strings[5] + uri);
            return null;
        } catch (IOException ex) {
            SdkLog.warningForced(logTag, strings[8], ex);
            return null;
        }

        return image;
    }

    /**
     * Read data from on-disk cache
     *
     * @param uri URI whose cached copy is read
     * @return Retrieved bitmap or null if it wasn't found in on-disk cache
     */
    public Bitmap readFromDisk(URI uri) {
        File cacheFile = new File(getCacheDir(context), toFileName(uri));
        //StrictModeExemption
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!cacheFile.exists()) {
                return null;
            }
            InputStream in = null;
            Bitmap b = null;
            try {
                in = new BufferedInputStream(new FileInputStream(cacheFile));
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ex) {
                SdkLog.infoForced(logTag, strings[3] + uri, ex);
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception iex) {
                    // Ignore
                }

                return null;
            }

            return b;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Write data into on-disk cache
     *
     * @param uri URI whose content is cached
     * @param data The data to cache (as byte array)
     */
    public void writeToDisk(URI uri, byte[] data) {
        File cacheFile = new File(getCacheDir(context), toFileName(uri));
        try {
            //StrictModeExemption
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                FileOutputStream fos = new FileOutputStream(cacheFile);
                FileChannel fc = fos.getChannel();
                try {
                    fc.write(ByteBuffer.wrap(data));
                } finally {
                    fc.close();
                }
                downloadTracker.wrote(uri);
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception ex) {
            // Failure to store in cache isn't a fatal error
            SdkLog.infoForced(logTag, strings[4] + uri, ex);
        }
    }

    /**
     * Check if the supplied URI uses one of the schemes served from the on-disk cache
     *
     * @return True if the URI scheme matches one of them
     */
    public boolean usesCacheableScheme(URI uri) {
        final String scheme = uri.getScheme();
        return scheme.equals(strings[2]) || scheme.equals(strings[1]);
    }

    /**
     * Returns cache directory object
     */
    public static File getCacheDir(Context context) {
        //StrictModeExemption
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), strings[0]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Create on-disk cache storage for images
     */
    final void ensureCacheDir() {
        // Create cache directory if it isn't there
        //StrictModeExemption
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            getCacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Generate a file name given this URI
     * Use to map images to cache
     *
     * @return Generated file name
     */
    final String toFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    /**
     * Download the supplied URLs to populate the cache.
     *
     * This method kicks off an asynchronous download of images in the provided list for this instance
     * @param urls The list of urls to pre-fetch
     */
    public void prefetch(Set<URI> urls) {
        executor.submit(new PrefetchTask(this, urls));
    }
}
