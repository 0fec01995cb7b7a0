/*
 * Edits and saves the user's Paytm number. onCreate takes the login key from the arguments and
 * opens a UserDataStore, and onViewCreated prefills the single field from it and wires the save
 * button. Saving posts the field to the profile endpoint and hides the button behind a progress
 * bar. On status 200 it writes the server's returned "paytm" value into the store and shows each
 * "msg" entry; any other status shows each "err" entry. The loading and Snackbar helpers catch
 * every exception, so a failing UI call never escapes the Volley callback.
 */
package app.pelnetia.earn.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PaytmDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PaytmDetailsFragment extends Fragment {

    /**
     * Null when the fragment has no arguments; String.format then puts the text "null" into the
     * URL.
     */
    private String loginKey;
    private EditText paytmField;
    private MaterialButton saveButton;
    private ProgressBar progressBar;

    private UserDataStore userPrefs;


    public PaytmDetailsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }
        // Must exist before onViewCreated, which reads the stored number into the field.
        userPrefs = new UserDataStore(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pager_paytm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressBar);
        paytmField = view.findViewById(R.id.paytm);
        // saveButton anchors every Snackbar, so it is bound before the click listener can call
        // savePaytm.
        saveButton = view.findViewById(R.id.action_save);

        paytmField.setText(userPrefs.getPaytm());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePaytm();
            }
        });
    }


    /**
     * @param loginKey login key passed on as the fragment argument
     */

    public static PaytmDetailsFragment newInstance(String loginKey) {
        PaytmDetailsFragment fragment = new PaytmDetailsFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    private void savePaytm() {
        setLoading(true);
        showSuccess(getString(R.string.prompt_processing));

        // This URL carries no action parameter; only the login key is appended.
        String url = String.format("https://app-server.example/ajax/profile.php?__nonce=YOUR_NONCE&loginKey=%s", loginKey);
        // generation data
        String paytmNumber = paytmField.getText().toString();

        // creating new parameters
        final Map<String, String> params = new HashMap<>();
        // The map is final so getParams can return it when Volley encodes the body as paytm=<typed
        // text>.
        params.put("paytm", paytmNumber);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Loading ends first so the button returns even if the parsing below throws.
                setLoading(false);
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("status");
                    if (status == 200) {
                        JSONObject data = json.getJSONObject("data");

                        // The store gets the server's echoed value, not the typed text; if "data"
                        // or "paytm" is missing, the catch shows the exception message and nothing
                        // is stored.
                        userPrefs.setPaytm(data.getString("paytm"));

                        JSONArray msg = json.getJSONArray("msg");
                        for (int i = 0; i < msg.length(); i++) {
                            showSuccess(msg.getString(i));
                        }
                    } else {
                        // Any status other than 200 is reported through the server's "err" list,
                        // one Snackbar per entry.
                        JSONArray err = json.getJSONArray("err");
                        for (int i = 0; i < err.length(); i++) {
                            showError(err.getString(i));
                        }
                    }
                } catch (Exception e) {
                    showError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures restore the button and print the trace; the user sees
                // no message.
                setLoading(false);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the same map on every call, so the body always holds the value read when
                // save was tapped.
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * After each call exactly one of the button and the progress bar is visible; any exception
     * from the visibility calls is caught and dropped.
     */
    private void setLoading(Boolean loading) {
        try {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Success-coloured Snackbar on saveButton; a failure such as a null context makes it show
     * nothing instead of throwing.
     */
    private void showSuccess(String message) {
        try {
            Snackbar bar = Snackbar.make(saveButton, message, Snackbar.LENGTH_LONG);
            bar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
            bar.show();
        } catch (Exception e) {

        }

    }

    /**
     * Error-coloured counterpart of showSuccess, with the same catch-all.
     */
    private void showError(String message) {
        try {
            Snackbar bar = Snackbar.make(saveButton, message, Snackbar.LENGTH_LONG);
            bar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorError));
            bar.show();
        } catch (Exception e) {

        }
    }
}
