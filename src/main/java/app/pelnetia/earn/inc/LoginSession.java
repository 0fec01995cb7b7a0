/*
 * Keeps login state in a private preferences file and checks the stored login key against the
 * server. checkLogin hands off to validateKey, which posts the saved key and the device's Android
 * ID, then turns the JSON reply into a call on LoginCallback. On status 200 it copies the user's
 * profile into UserDataStore, saves the key and email from the reply, and chooses complete or
 * incomplete by phone length. Otherwise it chooses first launch, error or logged out from
 * WelcomePrefs and the stored login flag. The reply arrives asynchronously from the request queue,
 * so the caller learns the outcome only through the callback.
 */
package app.pelnetia.earn.inc;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.pelnetia.earn.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginSession {

    private Context context;
    /**
     * Opened on the "LOGIN_PREFERENCES" file, which validateKey and getPrivateKey also reopen by
     * name, so all of them read and write the same keys.
     */
    private SharedPreferences prefs;

    public LoginSession(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor on each call; its changes take effect only after the caller calls
     * apply.
     */
    private SharedPreferences.Editor getEditor(){
        return prefs.edit();
    }


    /**
     * Reads false until saveLogin has stored a login.
     */
    public boolean isLoggedIn(){
        return prefs.getBoolean("LOGIN_SUCCESS", false);
    }


    /**
     * All three values go through one editor and one apply, so they are saved together. apply
     * updates the in-memory values at once and writes them to disk later.
     */
    private void saveLoginData(Boolean isLogin, String email, String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("LOGIN_SUCCESS", isLogin);
        editor.putString("LOGIN_PRIVATE_KEY", key);
        editor.putString("email", email);
        editor.apply();

    }


    /**
     * validateKey reports the result of its request through these methods. Which one is called
     * depends on the reply status, the first-launch flag and the stored login flag.
     */
    public interface LoginCallback {
        void onFirstLaunch();

        void onLoggedOut();

        void onError(String err);

        void onProfileComplete();

        void onProfileIncomplete();
    }


    private void validateKey(final LoginCallback callback) {

        RequestQueue queue = RequestManager.getInstance(context).getRequestQueue();

        String url = "https://api.example/ajax/login.php?__nonce=NONCE_PLACEHOLDER&action=validateKey";

        final Map<String, String> params = new HashMap<>();
        // An empty string is sent when no key has been saved yet.
        params.put("loginKey", getPrivateKey());
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));


        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject json = new JSONObject(response);

                    // Any status other than 200 counts as a rejected key. A first launch takes
                    // precedence over the login flag.
                    if (json.getInt("status") != 200) {

                        WelcomePrefs welcomePrefs = new WelcomePrefs(context);
                        if (welcomePrefs.isFirstTimeLaunch()) {
                            callback.onFirstLaunch();
                        } else {
                            // Reads the same flag as isLoggedIn.
                            SharedPreferences prefs = context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
                            Boolean isLogin = prefs.getBoolean("LOGIN_SUCCESS", false);
                            // For example, a user who had logged in before gets the server's "err"
                            // text through onError, while one who never logged in gets
                            // onLoggedOut.
                            if (isLogin) {
                                callback.onError(json.getString("err"));
                            } else {
                                callback.onLoggedOut();
                            }
                        }

                    } else {
                        //save user data if valid login

                        UserDataStore userData = new UserDataStore(context);
                        // Each getString throws JSONException when its field is missing. The catch
                        // below then reports error_server. Fields already written before the
                        // missing one stay in UserDataStore.
                        userData.setUsername(json.getString("username"));
                        userData.setReferralUrl(json.getString("referralUrl"));
                        userData.setName(json.getString("name"));
                        userData.setEmail(json.getString("email"));
                        userData.setPaytm(json.getString("paytm"));
                        userData.setIfsc(json.getString("ifsc"));
                        userData.setBank(json.getString("bank"));
                        userData.setBranch(json.getString("branch"));
                        userData.setAccountNo(json.getString("account"));
                        userData.setPayee(json.getString("payee"));
                        userData.setPan(json.getString("pan"));
                        userData.setAadhaar(json.getString("aadhaar"));
                        userData.setGender(json.getString("gender"));
                        userData.setProfession(json.getString("profession"));
                        userData.setCountry(json.getString("country"));
                        userData.setPhone(json.getString("phone"));
                        userData.setSponsor(json.getString("sponsor"));
                        userData.setSponsorBonus(json.getString("sponsor_bonus"));
                        userData.setAvatar(json.getString("avatar"));
                        userData.setDob(json.getString("dob"));
                        userData.setUseFirebaseMobileVerification(json.getBoolean("useFirebaseMobileVerification"));
                        userData.setProfileCompleted(json.getBoolean("profileCompleted"));
                        userData.setInviteFriends(json.getBoolean("inviteFriends"));

                        // Saves the key and email from the reply's "data" object in place of the
                        // key that was sent, and sets the login flag to true.
                        JSONObject loginData = json.getJSONObject("data");
                        saveLogin(loginData.getString("email"), loginData.getString("key"));

                        // Uses the phone number just stored. For example, "98765" has 5 characters
                        // and gives onProfileIncomplete, while a 10-digit number gives
                        // onProfileComplete.
                        if (userData.getPhone().length() < 10) {
                            callback.onProfileIncomplete();
                        } else {
                            callback.onProfileComplete();
                        }


                    }
                } catch (Exception e) {
                    // Reached on malformed JSON or a missing field in either branch. The exception
                    // is also logged to Crashlytics.
                    callback.onError(context.getString(R.string.error_server));
                    Crashlytics.logException(e);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
                // Every Volley failure is reported with the no-connection message, including HTTP
                // error statuses and timeouts.
                callback.onError(context.getString(R.string.error_no_internet_connection));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns the map built before the request, which Volley sends as the form-encoded
                // body.
                return params;
            }
        };

        queue.add(sr);
    }


    public void saveLogin(String email, String key) {
        // Always stores the login as successful; no path in this method stores false.
        saveLoginData(true, email, key);
    }

    public String getPrivateKey() {
        SharedPreferences prefs = context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
        // Returns an empty string when no key has been saved.
        return prefs.getString("LOGIN_PRIVATE_KEY", "");
    }


    /**
     * The only public way to start validation. The result arrives later through the callback, not
     * as a return value.
     */
    public void checkLogin(LoginCallback callback) {
        validateKey(callback);
    }
}
