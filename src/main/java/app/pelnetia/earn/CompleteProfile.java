package app.pelnetia.earn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.TextListAdapter;
import app.pelnetia.earn.inc.model.Text;
import app.pelnetia.earn.profile.UpdateGender;

import butterknife.ButterKnife;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

/**
 * Lists the three profile steps (gender, photo, date of birth), each checked when a value is
 * already stored.
 */
public class CompleteProfile extends AppCompatActivity {

    ArrayList<Text> textItems;
    TextListAdapter adapter;
    UserDataStore userData;

    RecyclerView listView;

    TextView skipBtn;

    /**
     * finish() takes this screen off the back stack, so Back from MainActivity does not return to
     * the checklist.
     */
    void goToMain() {
        Intent intent = new Intent(CompleteProfile.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_profile);

        ButterKnife.bind(this);


        skipBtn.setOnClickListener(v -> goToMain());


        textItems = new ArrayList<>();
        // set up the adapter
        adapter = new TextListAdapter(textItems);
        listView.setAdapter(adapter);

        userData = new UserDataStore(this);


        // Continue to next step
        MaterialCardView continueBtn = findViewById(R.id.continueBtn);
        // This screen is not finished here, so returning from UpdateGender comes back to it and
        // onStart rebuilds the checks.
        continueBtn.setOnClickListener(v -> startActivity(new Intent(CompleteProfile.this, UpdateGender.class)));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Built in onStart rather than onCreate so the checks pick up values saved on later
        // screens when the user comes back.
        Text gender = new Text(getResources().getString(R.string.prompt_select_gender));
        Text photo = new Text(getResources().getString(R.string.prompt_upload_profile_photo));
        Text dob = new Text(getResources().getString(R.string.prompt_enter_dob));

        if (TextUtils.isEmpty(userData.getDob())) {
            dob.setCheck(false);
        } else {
            dob.setCheck(true);
        }

        if (TextUtils.isEmpty(userData.getGender())) {
            gender.setCheck(false);
        } else {
            gender.setCheck(true);
        }

        if (TextUtils.isEmpty(userData.getAvatar())) {
            photo.setCheck(false);
        } else {
            photo.setCheck(true);
        }

        // Cleared first so repeated onStart calls always leave exactly three rows, in the order
        // gender, photo, dob.
        textItems.clear();
        textItems.add(gender);
        textItems.add(photo);
        textItems.add(dob);
        adapter.notifyDataSetChanged();
    }
}
