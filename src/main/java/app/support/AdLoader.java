/*
 * Fetches a URL into a file under a given directory on a new thread for each call, then posts the
 * outcome to the callback on the main thread. The single instance from getDownloader holds no
 * state of its own.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.app.sdk.log.Logger;

/** Downloads an ad's media into the cache, off the main thread, and answers on it. */
public class AdLoader {

    public interface AdLoadCallback {
        /** path is null when the download failed. */
        void onResult(String path);
    }

    private static final AdLoader downloader = new AdLoader();

    public static AdLoader getDownloader() {
        return downloader;
    }

    public void download(final String url, final String dirPath, final String fileName, final AdLoadCallback callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread
        // called download.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                File file = new File(dirPath, fileName);
                // Creates any missing parent directories so opening the output stream does not
                // fail on a new cache folder.
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Writes only the n bytes each read returned, and stops when read reports -1
                    // at the end of the stream.
                    for (int n; (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                    // Set only after the whole copy; any exception before this leaves path null.
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    Logger.error("", e);
                }
                // Copied into a final local so the posted runnable can capture it.
                final String result = path;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
