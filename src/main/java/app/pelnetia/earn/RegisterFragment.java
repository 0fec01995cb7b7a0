/*
 * Shows a sign-up form, checks the name, email and password locally, and posts them as form fields
 * to a registration endpoint through the shared Volley queue. onCreateView wires the views, and
 * tapping the sign-up card runs submitRegistration, which calls validateInputs, hides the
 * keyboard, swaps the form for a progress bar through showProgress and queues the request. The
 * reply is parsed as JSON. Status 200 records a "register" analytics event, hands the email and
 * password to the host through RegisterFragmentListener and clears the form. Any other status
 * shows each "err" entry as a red snackbar. onAttach requires the host activity to implement the
 * listener, and onActivityResult can fill the email field from a picked device account.
 */
package app.pelnetia.earn;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.WelcomePrefs;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RegisterFragment.RegisterFragmentListener} interface
 * to handle interaction events.
 * Use the {@link RegisterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the login link and the registration reply both call
     * through it.
     */
    private RegisterFragmentListener listener;
    /**
     * Container of the input fields, hidden by showProgress(true) while the request runs and shown
     * again by showProgress(false).
     */
    private LinearLayout formLayout;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String sponsor = getArguments().getString("sponsor");
            sponsor = sponsor.toUpperCase();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        // Animates the layout changes made to the container in the next frame; the transition
        // framework exists only from KitKat (API 19), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(container);
        }

        // Opening the link is left to the host activity, which is always attached while the view
        // can be tapped.
        rootView.findViewById(R.id.login_cta).setOnClickListener(view -> {
            listener.openUrl(Uri.parse("https://service.example/login.php"));
        });

        formLayout = rootView.findViewById(R.id.email_singup_form);
        signUpButton = rootView.findViewById(R.id.email_sign_up_button);

        nameField = rootView.findViewById(R.id.name);
        emailField = rootView.findViewById(R.id.email);
        // Offer the device's accounts when the email field gets focus.
        emailField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if(hasfocus){
                    // The chooser opens each time the email field gains focus; its answer comes
                    // back in onActivityResult tagged with accountRequestCode.
                    Intent googleIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{}, false, null, null, null, null);
                    startActivityForResult(googleIntent, accountRequestCode);
                }
            }
        });

        passwordField = rootView.findViewById(R.id.password);

        progressBar = rootView.findViewById(R.id.register_progress);

        // Slides the logo in from the left each time the view is created.
        animateLogo(rootView);

        signUpButton.setOnClickListener( view -> {
            submitRegistration();
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account picker's answer counts, and only when the user confirmed; a cancel
        // leaves whatever was typed.
        if (requestCode == accountRequestCode && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen account's name under KEY_ACCOUNT_NAME, and that name
            // is used as the email.
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailField.setText(email);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the callback fails at once with a RuntimeException, so
        // later code can call the listener without a type check.
        if (context instanceof RegisterFragmentListener) {
            listener = (RegisterFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so no reference to a detached activity is kept; the registration reply checks
        // for null before using it.
        listener = null;
    }

    /**
     * No arguments bundle is set, so getArguments() returns null and onCreate skips its arguments
     * branch for fragments made here.
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    /**
     * Puts the logo 1000 px left of its layout position, then animates translationX back to 0 over
     * 500 ms.
     */
    public void animateLogo(View view) {
        ImageView imageView = view.findViewById(R.id.logo);
        imageView.setTranslationX(-1000);

        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "translationX", 0);
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Static, so every instance uses the same code; onActivityResult matches against it to
     * recognise the picker's answer.
     */
    private static int accountRequestCode = 1;
    private AutoCompleteTextView nameField;
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private MaterialCardView signUpButton;

    /**
     * Runs after a successful registration; setting null text leaves each field empty.
     */
    private void clearForm(){
        nameField.setText(null);
        emailField.setText(null);
        passwordField.setText(null);
    }



    /**
     * show=true hides the form and shows the spinner, and show=false does the reverse.
     * getResources throws when the fragment is no longer attached, so the catch turns a late call
     * into a logged stack trace. The early return covers the case where AppUtils reports the
     * activity as finishing.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        try{
            if (AppUtils.isActivityFinishing(getContext())) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set at once and again when the alpha fade ends, so the final state
                // follows the show value of this call.
                formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                formLayout.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                // Mirrors the form with the opposite value, so exactly one of form and spinner
                // stays visible.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears earlier errors, then checks the fields in this order: name not empty, email not
     * empty, AppUtils.isEmail(email), password not empty, AppUtils.isLongEnough(password). Only
     * the first failing check sets an error and takes focus. Example: name "Ann" with an empty
     * email gives the "field required" error on the email field, and the password is never
     * checked; the method returns false.
     */
    public boolean validateInputs() {
        // Reset errors.
        nameField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the registration attempt.
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check the fields in order; only the first error is shown.
        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(R.string.error_invalid_name));
            focusView = nameField;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!AppUtils.isEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!AppUtils.isLongEnough(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }
        // Each failing branch sets focusView together with cancel, so focusView is never null
        // here.
        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // form field with the error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    /**
     * Returns false when validation fails and true once the request is queued, which is before the
     * server has answered.
     */
    private boolean submitRegistration() {
        if(!validateInputs()){
            return false;
        } else {

            // getCurrentFocus() can be null when nothing has focus; the empty catch absorbs the
            // resulting exception and registration goes on with the keyboard still open.
            try {
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }


            // Supplies the trackId that is sent with the registration.
            final WelcomePrefs welcomePrefs = new WelcomePrefs(getContext());
            // Kept for the answer, which may arrive after the fragment is detached (getContext() null).
            final Context context = getContext();

            // RequestManager hands out one shared queue, so this request runs alongside the app's
            // other Volley traffic.
            RequestQueue requestQueue = RequestManager.getInstance(getContext())
                    .getRequestQueue();

            // Show a progress spinner while the registration request runs.
            showProgress(true);

            // Read again after validation; on the single UI thread the values are the ones
            // validateInputs just accepted.
            String name = nameField.getText().toString();
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();


            // Sent as the form body through getParams; termsAgreement and device are fixed values
            // added to every registration.
            final HashMap<String,String> params = new HashMap<>();
            params.put("name", name);
            params.put("email", email);
            params.put("password", password);
            params.put("termsAgreement", "true");
            params.put("device", "android");
            params.put("trackId", welcomePrefs.getTrackId());



            // POST to this URL; the query string is fixed, and the user's data travels in the body
            // built from params.
            StringRequest registerRequest = new StringRequest(Request.Method.POST,
                    "https://service.example/ajax/register.php?register=true&__nonce=YOUR_NONCE",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley delivers the reply on the main thread, and the form comes
                            // back first whatever the outcome.
                            showProgress(false);
                            try {
                                JSONObject json = new JSONObject(response);

                                // getInt throws JSONException when "status" is missing or not a
                                // number; the catch below shows that message.
                                if (json.getInt("status") == 200) {

                                    // Uses the context captured at submit time, since getContext()
                                    // may be null by now.
                                    PostbackAnalytics analytics = PostbackAnalytics.getInstance(context);
                                    analytics.trackEvent("register");

                                    // A fragment detached while the request ran has no listener left.
                                    if (listener != null) {
                                        // email and password are the values captured when the form
                                        // was submitted, not the current field contents.
                                        listener.onRegistered(email, password);
                                    }

                                    clearForm();
                                } else {
                                    // Each entry in the "err" array gets its own snackbar, in
                                    // array order; an empty array shows nothing.
                                    JSONArray errors = json.getJSONArray("err");
                                    for (int i = 0; i < errors.length(); i++) {
                                        String error = errors.getString(i);
                                        showSnackbar(error);
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed replies show the parser's own message.
                                showSnackbar(e.getLocalizedMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request only restores the form; no message is shown.
                    showProgress(false);
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    // Declares the body as URL-encoded form data to match the params Volley
                    // encodes from getParams.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Volley URL-encodes this map as the request body.
                    return params;
                }
            };


            // Returns straight away; the reply arrives later in one of the listeners above.
            requestQueue.add(registerRequest);
        }
        return true;
    }

    /**
     * Errors are anchored to the name field and tinted with colorError.
     */
    private void showSnackbar(String message) {
        // An answer that arrives after the fragment was detached has no screen to show it on.
        if (getContext() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(nameField, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorError));
        snackbar.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive registration results and link requests.
     */
    public interface RegisterFragmentListener {
        /**
         * Called only after the server reports status 200, with the credentials that were
         * registered.
         */
        void onRegistered(String email, String password);
        /**
         * Called for the login link; the host decides how to open the URI.
         */
        void openUrl(Uri uri);
    }
}
