/*
 * Lets the user choose a profile avatar from a grid or upload a photo, then saves the choice and
 * opens the date-of-birth screen. onCreate binds views through ButterKnife, sets up a four-column
 * grid over the avatars list, and fetches server avatars into it. A grid item with an empty
 * thumbnail starts the camera-permission and picker flow, and any other item becomes the
 * selection. A picked image returns in onActivityResult, is uploaded as a JPEG, and its returned
 * URL becomes the selection. Continue posts avatarUrl and, on status 200, stores it and opens
 * UpdateDateOfBirth.
 */
package app.pelnetia.earn.profile;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.ImagePickerActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.MultipartRequest;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.layout.AvatarAdapter;
import app.pelnetia.earn.inc.model.Avatar;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click callback so AvatarAdapter can report taps to onAvatarClick.
 */
public class UploadAvatar extends AppCompatActivity implements AvatarAdapter.OnAvatarClickListener {

    private static final String TAG = UploadAvatar.class.getSimpleName();
    AvatarAdapter avatarAdapter;
    /**
     * The selected avatar URL, which every path shares: it starts as the stored avatar, changes on
     * grid taps and uploads, and is what saveProfile sends.
     */
    String avatarUrl;
    /**
     * avatar, continueBtn and list are package-private and never assigned here, because
     * UploadAvatar_ViewBinding sets them during ButterKnife.bind in onCreate.
     */
    ImageView avatar;
    MaterialCardView continueBtn;
    RecyclerView list;
    private UserDataStore userPrefs;
    private LoginSession session;

    /**
     * Backing list shared with avatarAdapter; it is changed in place, so the adapter must be
     * notified after each change.
     */
    ArrayList<Avatar> avatars;

    /**
     * Called only after a successful save; this activity is not finished, so it stays on the back
     * stack.
     */
    private void openDateOfBirth() {
        startActivity(new Intent(UploadAvatar.this, UpdateDateOfBirth.class));
    }

    /**
     * Content URI of the last picked image, read from the picker's "path" extra.
     */
    private Uri imageUri;

    /**
     * Open device app settings to allow user to enable permissions
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Request code 101 is not one that onActivityResult acts on, so returning from settings
        // changes nothing here.
        startActivityForResult(intent, 101);
    }

    /**
     * Shows the choice between camera and gallery
     */
    private void showImagePicker() {

        // The callback sends the user's choice to one of the two launchers, and both return
        // through request code 100.
        ImagePickerActivity.showImagePickerOptions(UploadAvatar.this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                launchCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                launchGalleryPicker();
            }
        });
    }

    /**
     * Alert dialog to navigate to app settings
     * to enable necessary permissions
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> {
            // The dialog is cancelled before settings open so it is gone when the user comes back.
            dialog.cancel();
            openAppSettings();
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void saveProfile() {
        // Saving is blocked until an avatar is chosen; because avatarUrl starts from the stored
        // avatar, a user who already has one can continue at once.
        if (TextUtils.isEmpty(avatarUrl)) {
            showError(getResources().getString(R.string.error_select_avatar));
            return;
        }

        // The session's private key is appended as is and serves as the loginKey.
        String url = "https://app-server.example/ajax/profile.php?__nonce=YOUR_NONCE&loginKey=" + session.getPrivateKey();
        final Map<String, String> params = new HashMap<>();
        params.put("avatarUrl", avatarUrl);
        // Shown before the request is queued so the user gets feedback while it runs.
        showToast(getResources().getString(R.string.prompt_processing));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("status");
                    if (status == 200) {
                        // The "data" object is only checked for presence; if it is missing, the
                        // catch reports the exception and nothing is stored.
                        json.getJSONObject("data");

                        // A new store on the application context is used instead of userPrefs, and
                        // it saves the local avatarUrl, not anything from the reply.
                        UserDataStore store = new UserDataStore(getApplicationContext());
                        store.setAvatar(avatarUrl);

                        JSONArray msg = json.getJSONArray("msg");
                        for (int i = 0; i < msg.length(); i++) {
                            showToast(msg.getString(i));
                        }
                        // Runs only on status 200, after the messages have been toasted.
                        openDateOfBirth();
                    } else {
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
                // Any network or HTTP failure shows the generic server error string instead of the
                // error's own text.
                showError(getResources().getString(R.string.error_server));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Short toast, which is also the only output of showError.
     */
    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Picked image returned by ImagePickerActivity
        if (requestCode == 100 && resultCode == RESULT_OK) {

            // The picker returns a parcelable Uri under "path", and the bitmap is read back
            // through the content resolver.
            imageUri = data.getParcelableExtra("path");
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                // The preview is set before the upload starts, so the image shows while the
                // request is in flight; if reading fails, both steps are skipped.
                avatar.setImageBitmap(bitmap);
                uploadProfileImage(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before ButterKnife.bind, which looks the views up in this
        // layout.
        setContentView(R.layout.activity_upload_avatar);

        ButterKnife.bind(this);

        // The list and adapter are created before fetchAvatarList fills the list.
        avatars = new ArrayList<>();

        avatarAdapter = new AvatarAdapter(avatars, this);

        userPrefs = new UserDataStore(this);
        // Seeds the selection with the stored avatar so saveProfile can succeed without a new
        // pick.
        avatarUrl = userPrefs.getAvatar();

        // Four columns, so eight avatars fill two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        list.setLayoutManager(gridLayoutManager);
        list.setHasFixedSize(true);

        // The session must exist before fetchAvatarList, which reads its private key for the URL.
        session = new LoginSession(this);

        list.setAdapter(avatarAdapter);


        // Clears the picker's cached images before any new pick.
        ImagePickerActivity.clearCache(this);
        fetchAvatarList();

        continueBtn.setOnClickListener((v) -> {
            saveProfile();
        });
    }

    /**
     * Requests the camera permission. The picker opens only when it is granted. Each denied
     * permission's name is toasted, and a permanent denial also shows the settings dialog.
     */
    void onProfileImageClick() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Skips any rationale UI and continues straight to the system prompt.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                    // With only CAMERA requested, a grant opens the picker and a permanent denial
                    // opens the settings dialog, so both cannot happen at once.
                    showImagePicker();
                }

                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    // show alert dialog navigating to Settings
                    showPermissionDeniedDialog();
                }

                // If CAMERA is denied, the loop runs once and toasts its permission name.
                for (int i = 0; i < report.getDeniedPermissionResponses().size(); i++) {

                    Toast.makeText(UploadAvatar.this, report.getDeniedPermissionResponses().get(i).getRequestedPermission().getName(), Toast.LENGTH_SHORT).show();

                }

            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            // Errors reported by Dexter are ignored.
            @Override
            public void onError(DexterError error) {
            }
        }).check();
    }

    @Override
    protected void onStart() {
        // onStart only calls through to the superclass.
        super.onStart();
    }

    private void showError(String message) {
        showToast(message);
    }


    /**
     * Sends option 0 for the camera choice, locks cropping to 1:1 and caps the result at 600 by
     * 600 pixels.
     */
    private void launchCameraPicker() {
        Intent launchIntent = new Intent(this, ImagePickerActivity.class);
        launchIntent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        launchIntent.putExtra("lock_aspect_ratio", true);
        launchIntent.putExtra("aspect_ratio_x", 1);
        launchIntent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        launchIntent.putExtra("set_bitmap_max_width_height", true);
        launchIntent.putExtra("max_width", 600);
        launchIntent.putExtra("max_height", 600);
        startActivityForResult(launchIntent, 100);
    }

    /**
     * Launching gallery app to pick an image from it
     */
    private void launchGalleryPicker() {
        // Uses the same extras as launchCameraPicker except option 1, so both return a square
        // image of at most 600 pixels per side through request code 100.
        Intent launchIntent = new Intent(this, ImagePickerActivity.class);
        launchIntent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        launchIntent.putExtra("lock_aspect_ratio", true);
        launchIntent.putExtra("aspect_ratio_x", 1);
        launchIntent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        launchIntent.putExtra("set_bitmap_max_width_height", true);
        launchIntent.putExtra("max_width", 600);
        launchIntent.putExtra("max_height", 600);
        startActivityForResult(launchIntent, 100);
    }

    /**
     * Loads avatarUrl through the shared ImageLoader into the preview; with no URL the preview is
     * left as it is, and load errors are ignored.
     */
    void loadCurrentAvatar() {

        if (!TextUtils.isEmpty(avatarUrl)) {
            RequestManager.getInstance(this).getImageLoader().get(avatarUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader may call this first, immediately, with a null bitmap
                    // before the loaded image arrives, which clears the preview until then.
                    avatar.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    /**
     * Rebuilds the list as the no-argument Avatar first, then the current avatarUrl if one is set,
     * then each server URL in order; with a stored avatar and three server items, the list holds
     * five entries.
     */
    void fetchAvatarList() {
        avatars.clear();
        avatars.add(new Avatar());
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatars.add(new Avatar(avatarUrl));
        }


        String url = String.format("https://app-server.example/ajax/avatar.php?action=list&__nonce=YOUR_NONCE&loginKey=%s", session.getPrivateKey());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {

                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.getInt("status");

                if (status == 200) {
                    JSONArray items = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < items.length(); i++) {
                        avatars.add(new Avatar(items.getString(i)));
                    }
                    // The adapter is notified only after status 200, once all server items are
                    // added.
                    avatarAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            error.printStackTrace();
        });
        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }

    public void uploadProfileImage(final Bitmap bitmap) {

        // Compresses at JPEG quality 60 into memory, and the bytes are kept final so getByteData
        // can read them later.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        String url = String.format("https://app-server.example/ajax/userProfile.php?__nonce=YOUR_NONCE&action=upload_profile&loginKey=%s", session.getPrivateKey());
        showToast("Uploading Image...");
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url, response -> {

            try {
                // The multipart response arrives as raw bytes and is decoded with the platform
                // default charset before parsing.
                JSONObject json = new JSONObject(new String(response.data));

                int status = json.getInt("status");

                if (status == 200) {

                    // The returned URL is stored, selected, added to the grid and loaded into the
                    // preview, so the new photo is shown and is ready for saveProfile.
                    userPrefs.setAvatar(json.getString("data"));
                    avatarUrl = json.getString("data");
                    avatars.add(new Avatar(avatarUrl));
                    avatarAdapter.notifyDataSetChanged();

                    loadCurrentAvatar();

                    // getJSONArray is called again on each pass and returns the same list every
                    // time.
                    for (int i = 0; i < json.getJSONArray("msg").length(); i++) {
                        showToast(json.getJSONArray("msg").getString(i));

                    }


                } else {
                    for (int i = 0; i < json.getJSONArray("err").length(); i++) {
                        showToast(json.getJSONArray("err").getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }, error -> showToast(error.getMessage())) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // No text fields are sent; the upload carries only the file part.
                return new HashMap<>();
            }

            /*
             * pass files using below method
             */
            @Override
            protected Map<String, MultipartRequest.DataPart> getByteData() {
                Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                // The file name is the current time in milliseconds plus the stored username, so
                // millis t and username u give "t_u.jpg" and repeated uploads get distinct names.
                long imageName = System.currentTimeMillis();
                params.put("file", new MultipartRequest.DataPart(imageName + "_" + userPrefs.getUsername() + ".jpg", byteArray));
                return params;
            }
        };

        //adding the request to volley
        RequestManager.getInstance(this).addToRequestQueue(multipartRequest);
    }

    @Override
    public void onAvatarClick(Avatar item) {
        // An item with an empty thumbnail acts as the upload tile and starts the permission flow;
        // any other item only selects its URL, which is not saved until Continue.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            onProfileImageClick();
        } else {
            avatarUrl = item.getThumbnail();
            loadCurrentAvatar();
        }
    }
}
