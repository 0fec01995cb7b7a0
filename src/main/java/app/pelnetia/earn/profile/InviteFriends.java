package app.pelnetia.earn.profile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.ContactUrls;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.ContactsLoader;
import app.pelnetia.earn.inc.model.Contact;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite-friends step: reads the phone's contacts, lets the server pick those that can be invited
 * (SaveContacts.php action=get), invites the ticked ones (action=invite) and goes on to the main
 * screen. "Later" goes on without inviting.
 */
public class InviteFriends extends AppCompatActivity implements ContactsLoader.ContactsCallback, InviteFriendsContactList.ResultListener {

    ProgressBar progressBar;
    LoginSession session;
    ArrayList<Contact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        session = new LoginSession(this);
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.inviteBtn).setOnClickListener(v -> loadContacts());
        findViewById(R.id.later).setOnClickListener(v -> openMainActivity());
    }

    void loadContacts() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        setLoading(true);
                        new ContactsLoader(InviteFriends.this, InviteFriends.this).execute();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        showToast(getString(R.string.prompt_denied_contacts_permission));
                    }
                }).check();
    }

    /**
     * Sends every contact as {name, phone}; the reply's "data" holds the ones to offer.
     */
    @Override
    public void onContactsLoaded(List<Contact> list) {
        JSONArray all = new JSONArray();
        try {
            for (Contact contact : list) {
                all.put(new JSONObject().put("name", contact.getName()).put("phone", contact.getPhone()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Map<String, String> params = new HashMap<>();
        params.put("contacts", all.toString());

        post(ContactUrls.contactsGetUrl, params, json -> {
            JSONArray data = json.getJSONArray("data");
            contacts.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                contacts.add(new Contact(item.getString("name"), item.getString("phone")));
            }
            if (contacts.isEmpty()) {
                showToast(getString(R.string.prompt_no_contacts_to_invite));
            } else {
                new InviteFriendsContactList(this, contacts, this).show();
            }
        });
    }

    @Override
    public void onResult(String action) {
        if ("invite".equals(action)) {
            sendInvites();
        } else {
            openMainActivity();
        }
    }

    /**
     * Sends the ticked phone numbers; on success the invite is tracked and the main screen opens.
     */
    void sendInvites() {
        JSONArray phones = new JSONArray();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                phones.put(contact.getPhone());
            }
        }

        final Map<String, String> params = new HashMap<>();
        params.put("phones", phones.toString());

        setLoading(true);
        post(ContactUrls.contactsInviteUrl, params, json -> {
            JSONArray msg = json.getJSONArray("msg");
            for (int i = 0; i < msg.length(); i++) {
                showToast(msg.getString(i));
            }
            PostbackAnalytics.getInstance(this).trackEvent(PostbackAnalytics.inviteFriendKey);
            openMainActivity();
        });
    }

    interface Reply {
        void onOk(JSONObject json) throws JSONException;
    }

    /** POSTs the form with the login key; a 200 reply goes to onOk, any other shows its errors. */
    private void post(String url, final Map<String, String> params, Reply onOk) {
        StringRequest request = new StringRequest(Request.Method.POST, url + "&loginKey=" + session.getPrivateKey(), response -> {
            setLoading(false);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") == 200) {
                    onOk.onOk(json);
                } else {
                    showErrors(json);
                }
            } catch (JSONException e) {
                showToast(e.getMessage());
            }
        }, error -> {
            setLoading(false);
            showToast(getString(R.string.error_server));
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    void showErrors(JSONObject json) throws JSONException {
        JSONArray err = json.getJSONArray("err");
        for (int i = 0; i < err.length(); i++) {
            showToast(err.getString(i));
        }
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
