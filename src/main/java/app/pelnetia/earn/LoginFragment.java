/*
 * Shows the sign-in screen, checks the typed email and password, and posts them with the device's
 * ANDROID_ID to the login endpoint through the shared RequestManager queue. The host activity
 * provides navigation through LoginListener, which onAttach requires and onDetach clears.
 * attemptLogin validates the fields and shows the progress view, then hands off to login. The
 * Volley callbacks in login restore the form and then either show each server error in a snackbar
 * or save the session key and the returned profile in UserDataStore. After a successful sign-in,
 * the stored phone number decides between the profile-completion callback and the dashboard URL,
 * and credentials passed to newInstance make the screen sign in as soon as its view is built.
 */
package app.pelnetia.earn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Set by onAttach from the host activity and set to null in onDetach, so a callback that runs
     * after detaching can find it null.
     */
    private LoginListener listener;
    private TextInputEditText emailInput, passwordInput;
    /**
     * Credentials read from the newInstance arguments; password stays null when the fragment was
     * created without arguments.
     */
    private String email, password;
    /**
     * Swapped by showProgress: the form is hidden while the spinner is shown, and the reverse.
     */
    private View progressView, loginForm;


    /**
     * Implemented by the host activity. openUrl receives the register, password-reset and
     * dashboard links, and onProfileIncomplete is called after sign-in when the saved phone number
     * is empty.
     */
    public interface LoginListener {
        void openUrl(Uri url);
        void onProfileIncomplete();
    }

    /**
     * Places the logo 500 pixels left of its laid-out position and slides it back to translationX
     * 0 over 500 ms; it runs once for each created view.
     */
    public void animateLogo(View v) {
        ImageView logo = v.findViewById(R.id.logo);
        logo.setTranslationX(-500);
        ObjectAnimator anim = ObjectAnimator.ofFloat(logo, "translationX", 0f);
        anim.setDuration(500);
        anim.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LoginListener; any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof LoginListener) {
            listener = (LoginListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built by newInstance, under the keys param1
        // and param2.
        if (getArguments() != null) {
            email = getArguments().getString("param1");
            password = getArguments().getString("param2");
        } else {
            // Without arguments only the stored email is loaded and password remains null, so the
            // automatic sign-in in onCreateView does not run.
            UserDataStore data = new UserDataStore(getContext());
            email = data.getEmail();
        }

        Volley.newRequestQueue(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_login, container, false);

        // Animates the layout change inside the parent container on KitKat and newer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            TransitionManager.beginDelayedTransition(container);

        emailInput = v.findViewById(R.id.email);
        passwordInput = v.findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // DONE comes from the soft keyboard's action button and IME_NULL from an Enter key
                // press, and both submit; other actions return false so the default handling
                // continues.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        MaterialCardView signInButton = v.findViewById(R.id.email_sign_in_button);
        // Tapping the card submits exactly as the keyboard action does.
        signInButton.setOnClickListener((View view) -> attemptLogin());

        loginForm = v.findViewById(R.id.email_login_form);
        progressView = v.findViewById(R.id.login_progress);


        TextView registerCta = v.findViewById(R.id.register_cta);
        // The register and password-reset links are passed to the host through openUrl instead of
        // being opened here.
        registerCta.setOnClickListener((View view) -> listener.openUrl(Uri.parse("https://rewards.example/register.php")));


        TextView resetPasswordButton = v.findViewById(R.id.resetPasswordButton);
        resetPasswordButton.setOnClickListener((View view) -> listener.openUrl(Uri.parse("https://rewards.example/login.php?action=password")));

        // Both values must be non-empty, which happens when they came from newInstance; they are
        // written into the fields first because attemptLogin reads the fields, not these members.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            emailInput.setText(email);
            passwordInput.setText(password);
            attemptLogin();
        }

        animateLogo(v);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity; navigateToDashboard checks for null because a
        // network answer may still arrive after this.
        listener = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param email    the email to sign in with.
     * @param password the password to sign in with.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String email, String password) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("param1", email);
        args.putString("param2", password);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the form and shows the spinner when show is true, and the reverse when false;
     * visibility is set at once and set again when each alpha animation ends. Nothing happens when
     * AppUtils reports the activity as finishing, and any exception is printed and ignored.
     */
    private void showProgress(final boolean show) {
        try {
            if (AppUtils.isActivityFinishing(getContext())) return;
            // The platform's short animation duration, shared by both fades.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Validates the field contents, then either moves focus to a field in error or shows the
     * progress view and starts the network login.
     */
    private void attemptLogin() {
        emailInput.setError(null);
        passwordInput.setError(null);

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // An empty password passes this check; a non-empty one must satisfy AppUtils.isLongEnough.
        if (!TextUtils.isEmpty(password) && !AppUtils.isLongEnough(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Checked after the password, so when both fields fail, focusView ends on the email field.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        } else if (!AppUtils.isEmail(email) && email.length() < 5) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress view is shown before the request; both callbacks in login call
            // showProgress(false).
            showProgress(true);
            login(email, password);
        }
    }

    /**
     * Reached only after a successful login whose saved phone number is non-empty.
     */
    private void navigateToDashboard() {
        if(listener!=null) {
            listener.openUrl(Uri.parse("https://rewards.example/dashboard/"));
        }
    }

    private void showErrorSnackbar(String err) {
        // The snackbar is anchored on the password field and tinted with colorError. Focus then
        // returns to that field. An answer that arrives after the fragment was detached has no
        // screen to show it on.
        if (getContext() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(passwordInput, err, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorError));
        snackbar.show();

        passwordInput.requestFocus();
    }

    /**
     * Posts the given credentials without validating them and without showing the progress view;
     * attemptLogin does both before calling it.
     */
    public void login(final String username, final String password) {
        // ANDROID_ID is sent as deviceId together with the credentials.
        final String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Closes the keyboard. getCurrentFocus() can be null when no view has focus; any exception
        // here is printed and the login goes on.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Uses the app-wide queue kept by RequestManager.
        RequestQueue requestQueue = RequestManager.getInstance(getContext()).getRequestQueue();

        // These become the request's values through the getParams() override below. The keys must match
        // what the server reads.
        final Map<String,String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("deviceId", androidId);



        // A POST whose form-encoded body comes from params.
        requestQueue.add(new StringRequest(Request.Method.POST, "https://rewards.example/ajax/login.php?__nonce=YOUR_NONCE", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Restores the form first, so it comes back whatever the response says.
                    showProgress(false);
                    JSONObject res = new JSONObject(response);

                    // Any status other than 200 carries an err array of messages, and each one is
                    // passed to showErrorSnackbar in array order.
                    if(res.getInt("status") != 200) {
                        JSONArray errs = res.getJSONArray("err");

                        for (int i = 0; i < errs.length(); i++) {
                            String err = errs.getString(i);
                            showErrorSnackbar(err);
                        }
                    } else {
                        // On success, records a login event, then saves the username that was
                        // typed (not the one the server returns) together with the returned key.
                        PostbackAnalytics.getInstance(getContext()).trackEvent("login");
                        LoginSession session = new LoginSession(getContext());
                        session.saveLogin(username, res.getString("key"));

                        // Each field is read with getString or getBoolean, which throw
                        // JSONException when a key is absent. The copy then stops at that key,
                        // setters that already ran keep their values, and no navigation happens.
                        UserDataStore data = new UserDataStore(getContext());
                        data.setUsername(res.getString("username"));
                        data.setReferralUrl(res.getString("referralUrl"));
                        data.setName(res.getString("name"));

                        // user info
                        data.setEmail(res.getString("email"));
                        data.setPaytm(res.getString("paytm"));
                        data.setIfsc(res.getString("ifsc"));
                        data.setBank(res.getString("bank"));
                        data.setBranch(res.getString("branch"));
                        data.setAccountNo(res.getString("account"));
                        data.setPayee(res.getString("payee"));
                        data.setPan(res.getString("pan"));
                        data.setAadhaar(res.getString("aadhaar"));
                        data.setGender(res.getString("gender"));
                        data.setProfession(res.getString("profession"));
                        data.setCountry(res.getString("country"));
                        data.setPhone(res.getString("phone"));
                        data.setSponsor(res.getString("sponsor"));
                        data.setSponsorBonus(res.getString("sponsor_bonus"));
                        data.setAvatar(res.getString("avatar"));
                        data.setDob(res.getString("dob"));
                        data.setUseFirebaseMobileVerification(res.getBoolean("useFirebaseMobileVerification"));
                        data.setProfileCompleted(res.getBoolean("profileCompleted"));

                        // flags
                        data.setInviteFriends(res.getBoolean("inviteFriends"));

                        // Checks the phone number just saved from the response: an empty value
                        // leads to profile completion, anything else to the dashboard URL.
                        if(TextUtils.isEmpty(data.getPhone())) {
                            listener.onProfileIncomplete();
                        } else {
                            navigateToDashboard();
                        }

                    }

                } catch (JSONException e) {
                    // Parse failures are reported to Crashlytics; the form stays visible and no
                    // message is shown.
                    Crashlytics.logException(e);
                } catch (NullPointerException err) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure, restores the form, reports the error and shows a
                // fixed message.
                showProgress(false);
                Crashlytics.logException(error);
                showErrorSnackbar("Unable to Connect to Server.");
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                // Declares the request body as form-encoded.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns the map built in login; Volley encodes it into the POST body.
                return params;
            }
        });

    }
}
