/*
 * Lets the signed-in user edit name, gender, country, profession and date of birth, and posts them
 * to the profile endpoint. onCreate reads the login key, opens UserDataStore and builds the date
 * dialog. onViewCreated binds the views, fills them from the stored session values and loads the
 * avatar. saveProfile sends the current form. A status 200 reply writes the returned fields back
 * into the session, and any other reply shows each server error. setLoading swaps the save button
 * for the progress bar during a request, and the UI helpers return early once the activity is
 * finishing.
 */
package app.pelnetia.earn.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEditFragment extends Fragment {
    private static final String ARG_LOGIN_KEY = "loginKey";
    private String loginKey;

    private EditText nameInput;
    private Spinner genderSpinner;
    private CountryCodePicker countryPicker;
    private EditText professionInput;
    private MaterialButton saveButton;
    private ProgressBar progressBar;
    private ImageView avatarView;
    private TextView nameText,usernameText;
    private LinearLayout userBox;
    /**
     * Supplies the form's starting values and is updated after a successful save.
     */
    private UserDataStore session;
    private EditText dobInput;

    /**
     * Shared by the dialog's starting date and onDateSet. It starts at the current date and keeps
     * the last picked date for the fragment's lifetime.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Built once in onCreate and shown when the date field is tapped.
     */
    DatePickerDialog datePicker; // create a date picker//

    public ProfileEditFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGIN_KEY);
        }
        session = new UserDataStore(getContext());

        DatePickerDialog.OnDateSetListener dateSetListener= new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // The picker's month is zero-based, so it is shifted by one. The parts are not
                // zero-padded: year 1990, month 2 and day 5 give "1990-3-5".
                String dob= String.valueOf(year)+"-"+String.valueOf(month+1)+"-"+String.valueOf(day);
                dobInput.setText(dob);
            }
        };

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Opens at the current date in the Holo light style. The next line makes the window
        // background transparent.
        datePicker = new DatePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, dateSetListener, year, month, day);
        datePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pager_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //init ui elements
        progressBar = view.findViewById(R.id.progressBar);
        nameInput = view.findViewById(R.id.name);
        countryPicker = view.findViewById(R.id.country);
        professionInput = view.findViewById(R.id.profession);
        genderSpinner = view.findViewById(R.id.gender);
        saveButton = view.findViewById(R.id.action_save);
        dobInput = view.findViewById(R.id.dob);
        dobInput.setOnClickListener(v -> datePicker.show());

        // set old data from session
        nameInput.setText(session.getName());
        // Restores the stored gender by looking up its position in the spinner's ArrayAdapter. An
        // empty value selects the first item.
        if(!TextUtils.isEmpty(session.getGender())){
            genderSpinner.setSelection(((ArrayAdapter)genderSpinner.getAdapter()).getPosition(session.getGender()));
        }else{
            genderSpinner.setSelection(0);
        }
        professionInput.setText(session.getProfession());
        dobInput.setText(session.getDob());

        //button save
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        userBox = view.findViewById(R.id.userbox);
        nameText = view.findViewById(R.id.text_name);
        usernameText = view.findViewById(R.id.text_username);
        avatarView = view.findViewById(R.id.avatar);

        // The avatar is fetched through the shared ImageLoader only when a URL is stored. On error
        // the view keeps its existing image.
        if(!TextUtils.isEmpty(session.getAvatar())){
            RequestManager.getInstance(getContext()).getImageLoader().get(session.getAvatar(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    avatarView.setImageBitmap( response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
        //set user info
        countryPicker.setCountryForNameCode(session.getCountry());
        nameText.setText(session.getName());
        // The username is shown with an "ID:" prefix.
        usernameText.setText("ID:"+session.getUsername());
        // Opens EditProfile for the signed-in user's own username.
        userBox.setOnClickListener(v -> {
            Intent intent =new Intent(getContext(), EditProfile.class);
            intent.putExtra("username",session.getUsername());
            startActivity(intent);
        });
    }

    /**
     * Shows a snackbar with the success color, anchored to the save button. It is skipped once the
     * activity is finishing.
     */
    private void showSuccess(String msg){
        if(AppUtils.isActivityFinishing(getContext())){
            return;
        }
        Snackbar snackbar = Snackbar.make(saveButton, msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorSuccess));
        snackbar.show();
    }

    public static ProfileEditFragment newInstance( String loginKey) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the form as-is. dob is the stored or picked date, and country is the picker's name
     * code.
     */
    private void saveProfile() {
        // The save button is hidden before the request is queued, so it cannot be tapped again
        // until the reply or an error restores it. The processing message appears at once.
        setLoading(true);
        showSuccess(getString(R.string.prompt_processing));
        String url = "https://service.example/ajax/profile.php?__nonce=YOUR_NONCE&loginKey=" + loginKey;
        String name = nameInput.getText().toString();
        String country = countryPicker.getSelectedCountryNameCode();
        String profession = professionInput.getText().toString();
        // The gender is sent as the spinner's display text. That is the same text the restore step
        // looks up with getPosition.
        String gender = genderSpinner.getSelectedItem().toString();

        final Map<String, String> params;
        params = new HashMap<>();
        params.put("name", name);
        params.put("country", country);
        params.put("gender", gender);
        params.put("profession", profession);
        params.put("dob", dobInput.getText().toString());


        StringRequest stringPostRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On status 200 the saved fields are written back to the session. Each entry
                    // in "msg" gets its own snackbar, and a later one replaces the earlier one on
                    // screen.
                    if (jsonObject.getInt("status") == 200) {
                        JSONObject data=jsonObject.getJSONObject("data");
                        session.setName(data.getString("name"));
                        session.setCountry(data.getString("country"));
                        session.setGender(data.getString("gender"));
                        session.setProfession(data.getString("profession"));
                        session.setDob(data.getString("dob"));
                        JSONArray msgArray = jsonObject.getJSONArray("msg");

                        for (int i = 0; i < msgArray.length(); i++) {
                            showSuccess(msgArray.getString(i));
                        }

                    } else {
                        // Otherwise each "err" entry is shown in turn, and the last one stays on
                        // screen.
                        JSONArray errArray = jsonObject.getJSONArray("err");

                        for (int i = 0; i < errArray.length(); i++) {
                            showError(errArray.getString(i));

                        }
                    }

                } catch (final Exception e) {
                    // Also catches a missing key inside the 200 branch. Session fields written
                    // before the failing one stay updated.
                    showError(e.getMessage());
                    return;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only restores the button and shows no message.
                setLoading(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };


        RequestManager.getInstance(getContext()).addToRequestQueue(stringPostRequest);

    }

    private void setLoading(Boolean state) {
        if(AppUtils.isActivityFinishing(getContext())){
            return;
        }
        if (state) {
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }else{
            saveButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

    }
    /**
     * Same as showSuccess but with the error color. Any exception while building or showing the
     * snackbar is ignored.
     */
    private void showError(String msg){
        if(AppUtils.isActivityFinishing(getContext())){
            return;
        }
        try {
            Snackbar snackbar = Snackbar.make(saveButton, msg, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorError));
            snackbar.show();
        }catch (Exception e){
        }
    }
}
