package ads.interstitial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import com.app.sdk.log.Logger;

/**
 * The ads' files: each under the app's cache directory (java.io.tmpdir on Android), named after the
 * ad unit and the ad's media.
 */
public class AdFileUtil {

    private static File directory() {
        return new File(System.getProperty("java.io.tmpdir"), "ads");
    }

    public static String getBaseUrl() {
        return directory().getAbsolutePath();
    }

    public static File cacheFile(String adUnitId, InterstitialAd2 adConfig, String suffix) {
        return new File(directory(), adUnitId + "-" + adConfig.getMediaId() + suffix);
    }

    public static boolean isValidFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    public static void save(File file, InterstitialAd2 adConfig) {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(adConfig);
        } catch (IOException e) {
            Logger.error("", e);
        }
    }

    public static void clearFiles() {
        File[] files = directory().listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }
}
