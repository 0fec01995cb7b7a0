/*
 * Shows the signed-in user's username as their referral code and lets them share an invite link.
 * Tapping the code copies the username to the clipboard, shows a toast and then opens the share
 * flow. The toolbar share item opens the same flow, and the home arrow acts as back. A
 * UserDataStore built in onCreate supplies both the username and the referral URL.
 */
package app.pelnetia.earn;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.pelnetia.earn.inc.UserDataStore;

public class ReferActivity extends AppCompatActivity {
    TextView referralCodeView;
    UserDataStore session;

    /**
     * Hands the stored referral URL, not the username, to the invite helper; session must already
     * have been created in onCreate.
     */
    private void shareReferral(){
        app.pelnetia.earn.inc.AppUtils.shareInviteLink(session.getReferralUrl(),this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        referralCodeView = findViewById(R.id.referralCode);
        session = new UserDataStore(getApplicationContext());

        referralCodeView.setText(session.getUsername());
        referralCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Copy to clipboard
                app.pelnetia.earn.inc.AppUtils.copyToClipboard(getApplicationContext(),session.getUsername());
                Toast.makeText(getApplicationContext(),"Copied: "+session.getUsername(),Toast.LENGTH_LONG).show();

                // Sharing runs right after the copy, so one tap both copies the code and opens the
                // share flow.
                shareReferral();


            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.action_share_referral_link:
                shareReferral();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
