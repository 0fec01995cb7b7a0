/*
 * Collects a date of birth and saves it to the server. onCreate binds views, shows the stored name
 * and avatar, prepares a date picker on the dob row and, if a date is stored, fills the day, month
 * and year labels from it. Picking a date updates the shared calendar field, the three labels and
 * a single age pill. saveProfile requires that pill, posts the calendar as yyyy-MM-dd and, on a
 * 200 status, stores it locally and swaps to the congratulations view, whose start button opens
 * InviteFriends.
 */
package app.pelnetia.earn.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.PillAdapter;
import app.pelnetia.earn.inc.model.Pill;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.github.jinatonic.confetti.CommonConfetti;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDateOfBirth extends AppCompatActivity {

    /**
     * These view fields are assigned by UpdateDateOfBirth_ViewBinding when ButterKnife.bind runs
     * in onCreate, so none of them may be touched before that call.
     */
    TextView day;

    TextView month;

    TextView year;

    LinearLayout dob;


    RecyclerView list;

    RelativeLayout dob_container;

    RelativeLayout congrat_container;

    ImageView avatar;

    TextView name;

    /**
     * Holds at most one pill, the age, and only the date picker adds it; saveProfile treats an
     * empty list as no date chosen, even when a stored date is on screen.
     */
    ArrayList<Pill> pills;
    PillAdapter pillAdapter;

    private DatePickerDialog datePickerDialog;
    /**
     * The picked date. It starts at the current moment, so the picker first opens on today, and
     * saveProfile formats whatever it holds.
     */
    private Calendar calendar = Calendar.getInstance();

    UserDataStore session;

    void setupDatePicker(){
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                day.setText(String.valueOf(dayOfMonth));
                // The picker's month is zero-based, so March arrives as 2 and is shown as 3.
                month.setText(String.valueOf(monthOfYear+1));
                // The parameter year hides the field of the same name, so the label is reached
                // through UpdateDateOfBirth.this.
                UpdateDateOfBirth.this.year.setText(String.valueOf(year));

                // Clearing first keeps exactly one age pill however often a date is picked.
                pills.clear();
                pills.add(new Pill(getResources().getDrawable(R.drawable.ic_cake), String.valueOf(calculateAge(year, monthOfYear, dayOfMonth)), getResources().getColor(R.color.colorSecondary)));
                pillAdapter.refresh();
            };
        };

        // The dialog is built only once, so this initial date is set only here.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(UpdateDateOfBirth.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                dateSetListener, year, month, day);

        // Clears the window background so only the Holo picker's own panel is drawn.
        datePickerDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must run after ButterKnife.bind, which assigns dob.
        this.dob.setOnClickListener(v->{
            datePickerDialog.show();
        });
    }

    void showCongratulations(){
        // Hides the date form and shows the congratulations panel in its place.
        this.dob_container.setVisibility(View.GONE);
        this.congrat_container.setVisibility(View.VISIBLE);

        // Animates the congratulations container with the theme colors
        CommonConfetti.rainingConfetti(this.congrat_container, AppUtils.getThemeColors(this)).infinite();

        // Sends a "profileComplete" event each time this runs, which is after every successful
        // save.
        PostbackAnalytics.getInstance(UpdateDateOfBirth.this).trackEvent("profileComplete");
    }

    void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_date_of_birth);

        // Assigns all view fields and the start and continue click handlers; everything below
        // relies on them.
        ButterKnife.bind(this);

        pills = new ArrayList<>();
        pillAdapter = new PillAdapter(pills);
        list.setAdapter(pillAdapter);

        session = new UserDataStore(this);

        name.setText(session.getName());

        loadAvatar();

        // Needs the bound dob view; builds the dialog before any date is picked.
        setupDatePicker();


        // Only the labels are filled: calendar and pills stay as they are, so a stored date still
        // has to be picked again before saving. A stored "1990-03-05" shows as 5, 3 and 1990.
        if(!TextUtils.isEmpty(session.getDob())){
            Date dob = null;
            try {
                dob = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(session.getDob());

                Calendar cal = Calendar.getInstance();
                cal.setTime(dob);

                day.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                month.setText(String.valueOf(cal.get(Calendar.MONTH)+1));
                year.setText(String.valueOf(cal.get(Calendar.YEAR)));

            } catch (ParseException e) {
                // A stored date that fails to parse leaves the labels as the layout defines them.
                e.printStackTrace();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void saveProfile(){

        // pills is empty until a date has been picked on this screen.
        if(pills.size() == 0){
            showError(getResources().getString(R.string.error_select_dob));
            return;
        }



        // A pick of 5 March 1990 is sent as "1990-03-05", in ASCII digits whatever the device language.
        String dobText = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());

        LoginSession loginSession = new LoginSession(this);

        // The login key travels in the query string, while the date goes in the POST form body
        // through getParams.
        String url = "https://api.example/ajax/profile.php?__nonce=NONCE_PLACEHOLDER&loginKey="+ loginSession.getPrivateKey();

        final Map<String, String> params = new HashMap<>();

        params.put("dob", dobText);

        showToast(getResources().getString(R.string.prompt_processing));

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            /**
             * Called when a response is received.
             */
            @Override
            public void onResponse(String response) {

                try {
                    // The reply must be JSON with an integer status; getInt throws on a missing or
                    // non-numeric status, and the catch below shows the exception message.
                    JSONObject obj  =   new JSONObject(response);
                    int statusCode  =   obj.getInt("status");

                    if(statusCode  == 200){
                        // A missing data object also throws here, before anything is stored.
                        JSONObject data = obj.getJSONObject("data");
                        /**
                         * Update Session
                         */
                        new UserDataStore(UpdateDateOfBirth.this.getApplicationContext()).setDob(dobText);

                        JSONArray msg = obj.getJSONArray("msg");
                        for(int i=0; i<msg.length(); i++){
                            showToast(msg.getString(i));
                        }

                        showCongratulations();

                    }

                    else{

                        // Any status other than 200 shows each entry of the err array as its own
                        // toast.
                        JSONArray errors = obj.getJSONArray("err");

                        for(int i =0; i<errors.length(); i++){
                            showError(errors.getString(i));
                        }
                    }


                } catch (Exception e) {
                    showError(e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            /**
             * Called when the request fails.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection failures and HTTP error codes end here with one generic message; the
                // response body is not read.
                showError(getResources().getString(R.string.error_server));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Runs asynchronously, and Volley delivers both listeners later on the main thread.
        RequestManager.getInstance(UpdateDateOfBirth.this).addToRequestQueue(strReq);
    }

    void startEarning(){
        // Finishing this activity means Back from InviteFriends does not return to the completed
        // form.
        Intent i = new Intent(this, InviteFriends.class);
        startActivity(i);
        finish();
    }

    void loadAvatar(){
        // Without a stored avatar URL no request is made and the layout's own image stays.
        if(!TextUtils.isEmpty(session.getAvatar())){
            RequestManager.getInstance(this).getImageLoader().get(session.getAvatar(), new ImageLoader.ImageListener() {
                /**
                 * Called when the image is loaded.
                 */
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can first call this with isImmediate true and a null bitmap when the
                    // image is not cached, which leaves the view blank until a second call brings
                    // the bitmap.
                    avatar.setImageBitmap(response.getBitmap());
                }

                /**
                 * Called when the image could not be loaded; the avatar stays unchanged.
                 */
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    /**
     * Whole years from the given date to today, with a zero-based month as in Calendar.MONTH. Born
     * 1990-12-01 and checked on 2024-06-15 gives 34, then 33 because 15 June comes before 1 December.
     */
    private String calculateAge(int birthYear, int birthMonth, int birthDay)
    {
        Calendar today   = Calendar.getInstance();
        Calendar birthDate   = Calendar.getInstance();
        birthDate.set(birthYear,birthMonth,birthDay);
        int years = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // Month times 100 plus day gives one comparable number per date, with a zero-based month:
        // 15 June is 5*100+15 = 515 and 1 December is 11*100+1 = 1101, so 515 < 1101 and a
        // birthday not yet reached this year takes one year off.
        if(today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.MONTH) * 100 + birthDate.get(Calendar.DAY_OF_MONTH)){
            years--;
        }
        Integer ageInt = new Integer(years);
        return ageInt.toString();
    }

    /**
     * Errors are shown the same way as other messages, as short toasts.
     */
    private void showError(String msg){
        showToast(msg);
    }
}
