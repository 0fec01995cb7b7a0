/*
 * Reads and writes app preferences for the first-launch flag, a tracking ID, a sponsor and flags
 * for screens already opened. Every setter writes through one editor created in the constructor
 * and saves with commit, so the write is finished when the setter returns. Getters fall back to
 * true for the first launch, false for the opened flags and an empty string for text.
 */
package app.pelnetia.earn.inc;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {

    int mode = Context.MODE_PRIVATE;
    SharedPreferences prefs; //for general preferences
    /**
     * Created once and reused by every setter. Each commit writes whatever changes are pending on
     * it.
     */
    SharedPreferences.Editor editor;

    //name of preferences file
    private String PREF_APP_NAME = "hellocash-welcome";

    private String PREF_FIRST_LAUNCH = "IsFirstTimeLaunch";
    private String PREF_TRACK_ID = "trackid";
    private String PREF_SPONSOR = "sponsor";

    private String PREF_MAIN_ACTIVITY_OPENED = "mainactivity";
    private String PREF_WALLET_OPENED = "wallet";

    Context context;

    public WelcomePrefs(Context context) {
        this.context = context;

        prefs = this.context.getSharedPreferences(PREF_APP_NAME, mode);
        editor = prefs.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(PREF_FIRST_LAUNCH, isFirstTime);
        // commit writes synchronously, so callers on the main thread wait for the disk write.
        editor.commit();
    }

    public void setTrackId(String trackId) {
        editor.putString(PREF_TRACK_ID, trackId);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Reads true until false has been stored. LoginSession uses this flag to choose
        // onFirstLaunch.
        return prefs.getBoolean(PREF_FIRST_LAUNCH, true);
    }

    public boolean isMainActivityOpened() {
        return prefs.getBoolean(PREF_MAIN_ACTIVITY_OPENED, false);
    }

    public boolean isWalletOpened() {
        return prefs.getBoolean(PREF_WALLET_OPENED, false);
    }

    public void setWalletOpened(boolean isOpened) {
        setFlag(PREF_WALLET_OPENED, isOpened);
    }

    public void setSponsor(String sponsor) {
        editor.putString(PREF_SPONSOR, sponsor);
        editor.commit();
    }

    public String getTrackId() {
        // Returns an empty string, never null, when no ID has been stored.
        return prefs.getString(PREF_TRACK_ID, "");
    }

    public void setMainActivityOpened(boolean isOpened) {
        setFlag(PREF_MAIN_ACTIVITY_OPENED, isOpened);
    }

    public String getSponsor() {
        return prefs.getString(PREF_SPONSOR, "");
    }

    /**
     * Public and backing both opened-screen setters. It accepts any key, which goes into the same
     * preferences file.
     */
    public void setFlag(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
}
