/*
 * Edits and saves the user's bank payout details. onCreate reads the login key from the arguments
 * and opens a UserDataStore, and onViewCreated fills five text fields from that store and wires
 * the save button. Saving posts the five fields to the profile endpoint through Volley and swaps
 * the button for a progress bar until a reply or an error arrives. On status 200 the values the
 * server returns in "data" are written into the store, so the form shows them next time. Any other
 * status shows each "err" string as an error-coloured Snackbar.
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
import app.pelnetia.earn.inc.AppUtils;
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
 * Use the {@link BankDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BankDetailsFragment extends Fragment {

    /**
     * Sent in the request URL; it stays null if the fragment was created without arguments, for
     * example not through newInstance.
     */
    private String loginKey;

    /**
     * Local store that both prefills the form and receives the values the server confirms.
     */
    private UserDataStore userPrefs;

    private EditText branchField;
    private EditText ifscField;
    private EditText payeeNameField;
    private EditText accountNumberField;
    private EditText bankNameField;
    private MaterialButton saveButton;
    private ProgressBar progressBar;


    public BankDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }
        // Created in onCreate because onViewCreated reads from it to fill the fields, so it must
        // exist first.
        userPrefs = new UserDataStore(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pager_bank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        branchField = view.findViewById(R.id.branch);
        ifscField = view.findViewById(R.id.ifsc);
        payeeNameField = view.findViewById(R.id.payeename);
        accountNumberField = view.findViewById(R.id.account);
        bankNameField = view.findViewById(R.id.bank);

        // Prefills from the stored values, which are the last ones the server returned, not
        // unsaved typing.
        branchField.setText(userPrefs.getBranch());
        ifscField.setText(userPrefs.getIfsc());
        payeeNameField.setText(userPrefs.getPayee());
        accountNumberField.setText(userPrefs.getAccountNo());
        bankNameField.setText(userPrefs.getBank());

        // saveButton is also the anchor for every Snackbar in showSuccess and showError, so it
        // must be bound before any save can start.
        saveButton = view.findViewById(R.id.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBankDetails();
            }
        });
    }


    /**
     * @param loginKey login key passed on as the fragment argument
     */

    public static BankDetailsFragment newInstance(String loginKey) {
        BankDetailsFragment fragment = new BankDetailsFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveBankDetails() {

        // Hiding the button while loading stops a second tap from queuing another request until
        // setLoading(false) runs.
        setLoading(true);
        showSuccess(getString(R.string.prompt_processing));

        // loginKey is inserted verbatim by %s; the form values travel in the POST body through
        // getParams, not in the URL.
        String url = String.format("https://app-server.example/ajax/profile.php?__nonce=YOUR_NONCE&action=bank&loginKey=%s", loginKey);

        // generation data
        String payeeName = payeeNameField.getText().toString();
        String bankName = bankNameField.getText().toString();
        String ifscCode = ifscField.getText().toString();
        String accountNumber = accountNumberField.getText().toString();
        String branch = branchField.getText().toString();

        // creating new parameters
        final Map<String, String> params = new HashMap<>();
        // The map is final so the anonymous request can hand it back from getParams when Volley
        // builds the body.
        params.put("payee", payeeName);
        params.put("ifsc", ifscCode);
        params.put("account", accountNumber);
        params.put("branch", branch);
        params.put("bank", bankName);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Loading ends first so the button comes back on every path, including a parse
                // failure below.
                setLoading(false);
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("status");
                    if (status == 200) {
                        JSONObject data = json.getJSONObject("data");


                        // The store takes the server's echoed values, not the typed text; if a key
                        // is missing, getString throws, the setters before it have already run,
                        // and the catch shows the exception message.
                        userPrefs.setPayee(data.getString("payee"));
                        userPrefs.setAccountNo(data.getString("account"));
                        userPrefs.setBranch(data.getString("branch"));
                        userPrefs.setBank(data.getString("bank"));
                        userPrefs.setIfsc(data.getString("ifsc"));

                        // Every message in the list is shown in turn as a success-coloured
                        // Snackbar.
                        JSONArray msg = json.getJSONArray("msg");
                        for (int i = 0; i < msg.length(); i++) {
                            showSuccess(msg.getString(i));
                        }
                    } else {
                        // Any status other than 200, for example 400, is treated as failure and
                        // reports the server's "err" list.
                        JSONArray err = json.getJSONArray("err");
                        for (int i = 0; i < err.length(); i++) {
                            showError(err.getString(i));
                        }
                    }
                } catch (Exception e) {
                    // Reached on malformed JSON or a missing key; the exception text becomes the
                    // error shown.
                    showError(e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only restore the button; no message is shown.
                setLoading(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to form-encode the POST body from the map built above.
                return params;
            }
        };
        // Goes through the shared RequestManager queue; Volley delivers the callbacks on the main
        // thread, where the views are touched.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Toggles the button and the progress bar as a pair so exactly one is visible; it returns
     * early when AppUtils.isActivityFinishing reports true, since replies can arrive after the
     * user leaves.
     */
    private void setLoading(Boolean loading) {
        if (AppUtils.isActivityFinishing(getContext())) {
            return;
        }
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Success-coloured Snackbar anchored on saveButton; also used for the processing prompt shown
     * before the request is queued.
     */
    private void showSuccess(String message) {
        if (AppUtils.isActivityFinishing(getContext())) {
            return;
        }
        Snackbar bar = Snackbar.make(saveButton, message, Snackbar.LENGTH_LONG);
        bar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
        bar.show();
    }

    /**
     * Same as showSuccess with the error colour, and with the same early return while the activity
     * is finishing.
     */
    private void showError(String message) {
        if (AppUtils.isActivityFinishing(getContext())) {
            return;
        }
        Snackbar bar = Snackbar.make(saveButton, message, Snackbar.LENGTH_LONG);
        bar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorError));
        bar.show();
    }
}
