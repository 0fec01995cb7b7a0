/*
 * Shows a single email field and asks the server to start a password reset for it. attemptReset
 * checks the field; if it passes, showProgress swaps the form for a spinner and requestReset posts
 * the email as a form field through the shared Volley queue. On a JSON reply with status 200, each
 * "msg" entry is shown as a green snackbar; with any other status, each "err" entry is shown as a
 * red one. A network failure shows a fixed message instead. onAttach requires the host to
 * implement ResetPasswordListener, which handles the login link.
 */
package app.pelnetia.earn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ResetPasswordFragment.ResetPasswordListener} interface
 * to handle interaction events.
 * Use the {@link ResetPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ResetPasswordFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; only the login link uses it.
     */
    private ResetPasswordListener listener;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        // The only input; attemptReset reads it, and both snackbar helpers anchor to it.
        emailField = rootView.findViewById(R.id.email);

        // This button starts the reset, whatever its id says.
        MaterialButton forgotBtn = rootView.findViewById(R.id.email_sign_in_button);
        forgotBtn.setOnClickListener( view -> {
            attemptReset();
        });
        // The form and the spinner are swapped by showProgress while the request runs.
        formView = rootView.findViewById(R.id.reset_form);
        progressView = rootView.findViewById(R.id.forgot_progress);

        // Opening the link is left to the host activity, which is attached whenever the view can
        // be tapped.
        rootView.findViewById(R.id.loginButton).setOnClickListener( view -> {
            listener.openUrl(Uri.parse("https://service.example/login.php"));
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callback makes attaching fail with a RuntimeException.
        if (context instanceof ResetPasswordListener) {
            listener = (ResetPasswordListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Attaches an empty Bundle, so getArguments() is never null for fragments made here.
     */
    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private AutoCompleteTextView emailField;

    private View progressView;

    private View formView;

    /**
     * Validates the email and, if it passes, starts the reset; when it fails, the request is not
     * sent and the field gets focus.
     */
    private void attemptReset() {
        // Reset errors.
        emailField.setError(null);

        // Store values at the time of the reset attempt.
        String email = emailField.getText().toString();


        boolean cancel = false;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!AppUtils.isEmail(email) && email.length() < 5) {
            emailField.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the reset and focus the
            // form field with an error.
            emailField.requestFocus();
        } else {
            // Show a progress spinner, and kick off the reset request.
            showProgress(true);
            // The spinner is already showing; requestReset hides it again when the reply or error
            // arrives.
            requestReset(email);
        }
    }



    /**
     * Shows the progress UI and hides the reset form.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Needs the fragment attached, because getResources throws IllegalStateException
            // otherwise.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state follows
            // this call's show value.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // Mirrors the form with the opposite value, so only one of form and spinner ends up
            // visible.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void showSuccess(String message){
        Snackbar snackbar = Snackbar.make(emailField, message, Snackbar.LENGTH_LONG);
        // colorSuccess is used for server messages after status 200.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorSuccess));
        snackbar.show();
    }

    private void showError(String message){
        Snackbar snackbar = Snackbar.make(emailField, message, Snackbar.LENGTH_LONG);
        // colorError is used for server "err" entries and for connection failures.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorError));
        snackbar.show();
    }

    /**
     * Package-private; callers are expected to have shown the spinner already, since the reply
     * handlers only hide it.
     */
    void requestReset (final String email) {

        // getCurrentFocus() can be null, and the catch logs that case and lets the request go
        // ahead.
        try {
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }

        // RequestManager hands out one shared Volley queue.
        RequestQueue requestQueue = RequestManager.getInstance(getContext())
                    .getRequestQueue();

        // Sent as the URL-encoded body through getParams.
        final HashMap<String,String> params = new HashMap<>();
        params.put("email", email);


        StringRequest forgotRequest = new StringRequest(Request.Method.POST,
                    "https://service.example/ajax/forgot.php?__nonce=YOUR_NONCE",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {


                            // The spinner is hidden before parsing, so the form comes back even
                            // when the reply cannot be parsed.
                            showProgress(false);
                            JSONObject json = new JSONObject(response);

                            // getInt throws JSONException when "status" is missing or not a
                            // number.
                            if (json.getInt("status") != 200) {
                                JSONArray errors = json.getJSONArray("err");
                                for (int i = 0; i < errors.length(); i++) {
                                    String error = errors.getString(i);
                                    showError(error);

                                }
                            } else {
                                // On success the texts come from "msg", one snackbar per entry in
                                // order.
                                JSONArray messages = json.getJSONArray("msg");
                                for (int i = 0; i < messages.length(); i++) {
                                    String message = messages.getString(i);
                                    showSuccess(message);

                                }
                            }
                        } catch (JSONException | NullPointerException e){
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // Shown for any Volley failure, whether no connection or an HTTP error.
                showError("Unable to Connect to Server.");

            }

        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String,String> headers = new HashMap<>();
                // Matches the URL-encoded body that Volley builds from getParams.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };


        // Runs asynchronously; requestReset returns before the reply.
        requestQueue.add(forgotRequest);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to handle link requests from it.
     */
    public interface ResetPasswordListener {
        /**
         * Called for the login link; the host decides how to open the URI.
         */
        void openUrl(Uri uri);
    }
}
