/*
 * Reports one-time app events to a postback endpoint, together with device details and the
 * advertising ID. trackEvent waits one second and calls sendEvent. sendEvent skips events already
 * recorded as sent in the "app_postback_analytics" preferences, and marks an event sent only after
 * a response arrives, so a failed event can be sent again by a later trackEvent.
 * fetchAdvertisingId looks up the advertising ID on a background thread and stores it both in a
 * static field and in the same preferences, where getGaid reads it. getInstance keeps one shared
 * object.
 */
package app.pelnetia.earn.inc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import app.pelnetia.earn.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.HashMap;
import java.util.Map;

public class PostbackAnalytics {


    public static String inviteFriendKey = "inviteFriend";
    /**
     * Created by getInstance and kept for the life of the process, together with the first context
     * passed to it.
     */
    public static PostbackAnalytics instance;
    SharedPreferences prefs;
    Context context;
    /**
     * Static, so the value fetched once is seen by every instance. It stays empty until
     * fetchAdvertisingId completes, and becomes null if the lookup failed.
     */
    private static String gaid = "";

    public PostbackAnalytics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_postback_analytics", Context.MODE_PRIVATE);
    }

    private Boolean isEventSent(String eventName){
        // An event that was never marked reads as not sent.
        return prefs.getBoolean(eventName, false);
    }

    private void markEventSent(String eventName){
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(eventName, true);
        prefsEditor.apply();
    }


    private void sendEvent(final String eventName){

        // The sent flags persist in preferences, so each event name is reported at most once after
        // a successful response, across app restarts.
        if(isEventSent(eventName)){
            return;
        }

        WelcomePrefs welcomePrefs = new WelcomePrefs(context);

        String model = Build.MODEL;
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;

        final Map<String, String> params = new HashMap<>();
        params.put("eventName", eventName);
        // getTrackId defaults to an empty string, so this key is sent even when it is empty.
        if(welcomePrefs.getTrackId()!=null) {
            params.put("trackId", welcomePrefs.getTrackId());
        }


        // Sends an empty string when no advertising ID has been fetched yet.
        params.put("gaid", getGaid());
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("deviceModel", model);
        params.put("serviceName", "phone");
        params.put("manufacturer", manufacturer);
        params.put("brand", brand);
        params.put("appVersion", context.getResources().getString(R.string.version));
        params.put("appName", context.getResources().getString(R.string.app_name));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/callback/app.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any response counts as success, whatever its body says.
                        markEventSent(eventName);
                    }
                }, new Response.ErrorListener() {
            // A failure leaves the event unmarked, so a later trackEvent sends it again.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };


        RequestManager.getInstance(context).addToRequestQueue(stringRequest);

    }


    public static void fetchAdvertisingId(Context context){
        // The editor is taken on the calling thread and used in onPostExecute, which runs on the
        // main thread.
        final SharedPreferences.Editor editor = context.getSharedPreferences("app_postback_analytics", Context.MODE_PRIVATE).edit();


        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... voids) {

                AdvertisingIdClient.Info info = null;

                try {
                    // getAdvertisingIdInfo blocks, so it runs in doInBackground. Each failure only
                    // prints and leaves info null.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException playServicesNotAvailableException) {
                    playServicesNotAvailableException.printStackTrace();
                } catch (GooglePlayServicesRepairableException gpsRepairableException) {
                    gpsRepairableException.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // When info is null, the NullPointerException is caught and null is returned.
                    return info.getId();
                } catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String advertisingID) {
                gaid = advertisingID;
                // Storing null removes the "gaid" key, so getGaid then falls back to an empty
                // string.
                editor.putString("gaid", advertisingID);
                editor.apply();
            }
        }.execute();
    }

    /**
     * Later contexts are ignored once the instance exists.
     */
    public static PostbackAnalytics getInstance(Context context){
        if(instance==null){
            instance = new PostbackAnalytics(context);
        }

        return instance;
    }

    private String getGaid(){
        // The in-memory value from this process comes first; the stored value from an earlier run
        // is the fallback.
        if(!TextUtils.isEmpty(gaid)){
            return gaid;
        }
        return prefs.getString("gaid", "");
    }


    public void trackEvent(final String eventName){

        // new Handler() binds to the calling thread's Looper, so sendEvent runs on that thread
        // after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(eventName);
            }
        }, 1000);
    }
}
