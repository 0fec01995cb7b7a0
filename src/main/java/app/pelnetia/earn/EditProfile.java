package app.pelnetia.earn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.MultipartRequest;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.OfferBoxAdapter;
import app.pelnetia.earn.inc.helper.PillAdapter;
import app.pelnetia.earn.inc.model.Pill;
import app.pelnetia.earn.support.ticket.User;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import io.github.florent37.shapeofview.shapes.CircleView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows either the signed-in user's profile or the one named by the "username" extra. Only the own
 * profile can change its photo or skips the follow button.
 */
public class EditProfile extends AppCompatActivity {
	
	private static final String TAG = EditProfile.class.getSimpleName();
	private User user;
	private String profileUsername;
	private LoginSession authHelper;
	private UserDataStore session;
	private FusedLocationProviderClient locationClient;
	
	ArrayList<Pill> pills;
	PillAdapter pillAdapter;
	
	ImageView imgProfile;
	
	CircleView imgPlusContainer;
	
	TextView mUsername;
	
	TextView mName;
	
	LikeButton likeButton;
	
	TextView followers;
	
	TextView following;
	
	TextView earning;
	
	RecyclerView mPills;
	
	RecyclerView taskCompletedList;
	
	LinearLayout noTaskContainer;

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_profile);
		ButterKnife.bind(this);




        // profileUsername starts as the signed-in user; initProfile may replace it with the intent
        // extra.
        session = new UserDataStore(this);
        profileUsername = session.getUsername();
        authHelper = new LoginSession(this);
        setDefaultImage();
        // Kept hidden until showOwnProfile confirms this is the signed-in user's profile.
        imgPlusContainer.setVisibility(View.GONE);
        
        
        pills = new ArrayList<>();
        pillAdapter = new PillAdapter(pills);
        mPills.setAdapter(pillAdapter);
        
        // Both callbacks send the same request; whether the follower count goes up or down is
        // decided inside sendFollowUpdate.
        likeButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(final LikeButton likeButton) {
                showToast(getResources().getString(R.string.prompt_following));
                sendFollowUpdate();
            }
            
            @Override
            public void unLiked(final LikeButton likeButton) {
                showToast(getResources().getString(R.string.prompt_unfollowing));
                sendFollowUpdate();
            }
        });
        
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        initProfile();
        ImagePickerActivity.clearCache(EditProfile.this);
    }
	
	void onProfileImageClick( ) {


		// Compares against profileUsername, which may come from the intent, so viewing someone
		// else's profile never opens the picker.
		if( !session.getUsername().equals(profileUsername)) {
			return;
		}

		
		// The camera permission must be granted before the camera/gallery choice is shown.
		Dexter.withActivity(this)
				.withPermissions(
						Manifest.permission.CAMERA
				).withListener(new MultiplePermissionsListener() {
			@Override
			public void onPermissionRationaleShouldBeShown(final List<PermissionRequest>permissions, final PermissionToken token) {
				// Continues straight to the system prompt without a custom rationale.
				token.continuePermissionRequest();
			}
			
			@Override
			public void onPermissionsChecked(final MultiplePermissionsReport report) {
				
				if (report.areAllPermissionsGranted()) {
					showImageOptions();
				}

				// Checked independently of the grant check; a permanent denial offers the settings
				// dialog, other denials only toast below.
				if (report.isAnyPermissionPermanentlyDenied()) {
					showPermissionDeniedDialog();
				}


				// One toast per denied permission, showing its raw permission name.
				for (int i = 0; i < report.getDeniedPermissionResponses().size(); i++) {
					PermissionDeniedResponse response = report.getDeniedPermissionResponses().get(i);
					Toast.makeText(EditProfile.this, response.getRequestedPermission().getName(), Toast.LENGTH_SHORT).show();
				}
				
			}
		}).withErrorListener(new PermissionRequestErrorListener() {
			@Override
			public void onError(final DexterError error) {
			}})
		.check();
				

	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// 100 is the request code used by both picker methods. Results for 101 (app settings) only
		// reach super.
		if (requestCode == 100) {

			if (resultCode == Activity.RESULT_OK) {

				// The picker returns the cropped image as a Uri in the "path" extra.
				imageUri = data.getParcelableExtra("path");

				try {

					// You can update this bitmap to your server
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

					// loading profile image from local cache
					imgProfile.setImageBitmap(bitmap);

					//upload to server
					uploadProfileImage(bitmap);

				} catch (IOException e) {
					showToast("Error");
					e.printStackTrace();
				}
			} else {
				showToast("ResultCode:" + resultCode);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private Uri imageUri;
	/**
	 * Option 0 here and 1 in pickFromGallery; otherwise both pickers must send identical extras.
	 * The crop is locked to 1:1 and capped at 600 x 600.
	 */
	private void pickFromCamera() {

		Intent intent = new Intent(this, ImagePickerActivity.class);
		intent.putExtra("image_picker_option", 0);

		// setting aspect ratio
		intent.putExtra("lock_aspect_ratio", true);
		intent.putExtra("aspect_ratio_x", 1);
		intent.putExtra("aspect_ratio_Y", 1);

		// setting maximum bitmap width and height
		intent.putExtra("set_bitmap_max_width_height", true);
		intent.putExtra("max_width", 600);
		intent.putExtra("max_height", 600);

		startActivityForResult(intent, 100);
	}

	private void pickFromGallery() {

		Intent intent = new Intent(this, ImagePickerActivity.class);
		intent.putExtra("image_picker_option", 1);

		// setting aspect ratio
		intent.putExtra("lock_aspect_ratio", true);
		intent.putExtra("aspect_ratio_x", 1);
		intent.putExtra("aspect_ratio_Y", 1);

		// setting maximum bitmap width and height
		intent.putExtra("set_bitmap_max_width_height", true);
		intent.putExtra("max_width", 600);
		intent.putExtra("max_height", 600);

		startActivityForResult(intent, 100);

	}
	private void setDefaultImage() {
		imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.bg_cropped));
	}
	
	/**
     * Opening app settings
     */
	private void openAppSettings( ) {
		// Opens this app's system details page, the only place a permanently denied permission can
		// be granted again.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 101);
	}

	private void showImageOptions() {
		ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
			@Override
			public void onCameraSelected() {
				pickFromCamera();
			}

			@Override
			public void onGallerySelected() {
				pickFromGallery();
			}
		});
	}
	
	/**
	 * Showing Permission denied dialog
	 */
	private void showPermissionDeniedDialog( ) {
		// Both buttons cancel the dialog first; only the settings button goes on to open app
		// settings.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_permission_title));
		builder.setMessage(getString(R.string.dialog_permission_message));
		builder.setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> {
			dialog.cancel();
			openAppSettings();
		});
		builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
		builder.show();
	}
	
	/**
	 * Whole years, reduced by one while this year's date is before the birthday.
	 * Example: born on 19 July, today is 30 May of a year 24 later, giving 24 - 1 = 23.
	 */
	private String calculateAge( final Calendar cal) {
		Calendar today = Calendar.getInstance();
		int diff_year = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)){
			diff_year = diff_year - 1;
		}

		return String.valueOf(diff_year);
	}

	/**
	 * The "goto" extra names the tab for MainActivity; this activity is not finished and stays on
	 * the back stack.
	 */
	private void openMainWithTab(String tab) {

		Intent intent = new Intent(EditProfile.this, MainActivity.class);
		intent.putExtra("goto", tab);
		startActivity(intent);
	}

	//-----------------
    //Location Updates
    //-----------------
    private void updateLocation( ) {
        // A null location sends nothing. Only the first geocoder match is used; an empty result
        // throws in get(0), is caught below, and nothing is sent.
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(final Location location) {
                if (location != null) {

                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        List<Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        String addressLine = address.get(0).getAddressLine(0);
                        String city = address.get(0).getLocality();
                        String state = address.get(0).getAdminArea();
                        String countryCode = address.get(0).getCountryCode();
                        String postalCode = address.get(0).getPostalCode();
                        String knownName = address.get(0).getFeatureName();

                        final Map<String, String> params = new HashMap<>();
                        params.put("city", city);
                        params.put("address", addressLine);
                        params.put("state", state);
                        params.put("country", countryCode);
                        params.put("postalCode", postalCode);
                        params.put("knownName", knownName);
                        // The country code is stored locally before the request is queued,
                        // whatever the server later answers.
                        session.setCountry(countryCode);

                        String updateLocationApi = "https://backend.example/ajax/userProfile.php?__nonce=NONCE_PLACEHOLDER&action=update_location&loginKey=" + authHelper.getPrivateKey();

                        // Both the response and the error are ignored.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, updateLocationApi, response -> {
                            }, error -> {
                            }) {
						@Override
						protected Map<String, String> getParams() {
							return params;
						}
					};

                        RequestManager.getInstance(getApplicationContext())
                                .addToRequestQueue(stringRequest);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
	
	
	/**
	 * Bound as the click handler for the completed-tasks list and the view-all link.
	 */
	public void goToPremiumTask( ) {
		openMainWithTab("premiumTask");
	}
	
	/**
     * Upload image
     */
	
	public void uploadProfileImage(Bitmap bitmap) {



		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG at quality 60 of 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		byte[] imageBytes = bos.toByteArray();



        String pictureUploadApi = "https://backend.example/ajax/userProfile.php?__nonce=NONCE_PLACEHOLDER&action=upload_profile&loginKey=" + authHelper.getPrivateKey();
		showToast("Uploading Image...");

		final MultipartRequest multipartRequest = new MultipartRequest(

				Request.Method.POST,
				pictureUploadApi,

				response -> {
						try {

							JSONObject obj = new JSONObject(new String(response.data));
							// Success is the "status" field inside the JSON body. On 200, "data"
							// is the new avatar URL, which is stored and loaded, and each "msg"
							// entry is toasted; otherwise each "err" entry is toasted.
							int status = obj.getInt("status");

							if (status == 200) {

								session.setAvatar(obj.getString("data"));
								loadProfileImage(obj.getString("data"));
								
								for (int i = 0; i < obj.getJSONArray("msg").length(); i++) {
									String msg = obj.getJSONArray("msg").getString(i);
									showToast(msg);

								}
							} else {

								for (int i = 0; i < obj.getJSONArray("err").length(); i++) {
									String msg = obj.getJSONArray("err").getString(i);
									showToast(msg);

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				},


				error -> showToast(error.getMessage())
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				return params;
			}

			@Override
			protected Map<String, DataPart> getByteData() {

				Map<String, DataPart> params = new HashMap<String, DataPart>();
				// File name is the current millis, "_", the username and ".jpg", for example
				// "<millis>_user1.jpg".
				long imagename = System.currentTimeMillis();
				params.put("file", new DataPart(imagename + "_" + session.getUsername() + ".jpg", imageBytes));

				return params;
			}

		};

		

		RequestManager.getInstance(this).addToRequestQueue(multipartRequest);
	}
	
	
	
	void initProfile( ) {
		
		Intent intent = getIntent();
		
		// Without the extra, the signed-in user's own profile is shown.
		if (intent.hasExtra("username")) {
			profileUsername = intent.getStringExtra("username");
		}
		
		
		if (session.getUsername().equals(profileUsername)) {
			showOwnProfile();

		} else {
			showUsername();
		}

        // Runs for both kinds of profile; on the own profile, server data then overwrites the
        // session values shown by showOwnProfile.
        loadProfile();
    }

    void showOwnProfile( ) {

    	imgPlusContainer.setVisibility(View.VISIBLE);

		loadProfileImage(session.getAvatar());
		mName.setText(session.getName());
		mUsername.setText("ID: " + session.getUsername());
		// Users cannot follow themselves, so the button is shown liked and disabled.
		likeButton.setEnabled(false);
		likeButton.setLiked(true);
    }
    
    void showUsername( ) {
    	mUsername.setText("ID: " + profileUsername);

    }
    
    void showToast(String string) {
    	Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    private void loadProfileImage(String url) {


        // A null or empty URL keeps whatever image is already shown, the default or a previous
        // one.
        if (TextUtils.isEmpty(url)) {
            return;
        }
  

        // imageloader features
        RequestManager.getInstance(this).getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                imgProfile.setImageBitmap(response.getBitmap());
            }
            
            
			
			// Load errors are ignored, leaving the previous image.
			@Override
            public void onErrorResponse(VolleyError error) {

            }
        });

       
    }
	
	
	/**
	 * Any exception is printed and the views after it stay unfilled.
	 */
	void populateProfile( ) {
		
		try {
			
			
			// Cleared so loading the profile again does not duplicate pills.
			pills.clear();
			mName.setText(user.getName());
			mUsername.setText("ID: " + user.getUsername() );
			
			loadProfileImage(user.getAvatar());
			
			if (user.isFollowing()) {
				likeButton.setLiked(true);
			} else {
				likeButton.setLiked(false);
			}
			following.setText(NumberFormat.getNumberInstance().format(user.getFollowing()));
			followers.setText(NumberFormat.getNumberInstance().format(user.getFollowers()));
			
			// Indian currency format
			earning.setText(NumberFormat.getCurrencyInstance(new Locale("en", "in")).format(user.getEarning()));
			
			
			// The location pill and the location update both wait for fine-location permission;
			// denial only shows a toast.
			Dexter.withActivity(this)
					.withPermission( Manifest.permission.ACCESS_FINE_LOCATION)
					.withListener(new PermissionListener() {


						@Override
						public void onPermissionGranted(PermissionGrantedResponse response) {
							// The pill shows the location stored on the server; updateLocation
							// then sends the device's current address.
							if (!TextUtils.isEmpty(user.getLocation())) {
								pills.add(new Pill(
										getResources().getDrawable(R.drawable.ic_location_on_white_24dp),
										user.getLocation(),
										getResources().getColor(R.color.colorSuccessLight)
								));
								pillAdapter.notifyDataSetChanged();
							}
							updateLocation();
						}

						@Override
						public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
							token.continuePermissionRequest();
						}

						@Override
						public void onPermissionDenied(PermissionDeniedResponse response) {
							showToast(getResources().getString(R.string.prompt_denied_location_permission));
						}
					}).check();
			
			
			// getDob is in seconds; 1000L converts it to milliseconds in long arithmetic. Zero or
			// less means no date of birth and no age pill.
			if (user.getDob() > 0) {
				
				Calendar dob = Calendar.getInstance();
				dob.setTimeInMillis(user.getDob() * 1000L);
				
				pills.add(new Pill(
						getResources().getDrawable(R.drawable.ic_person_white_24dp),
						calculateAge(dob),
						getResources().getColor(R.color.colorHeart)
				));
				pillAdapter.notifyDataSetChanged();
			}
			
	
					// A null task list leaves both the list and the empty-state container
					// untouched.
					if (user.getTask() != null) {
						OfferBoxAdapter offerAdapter = new OfferBoxAdapter(user.getTask());
						taskCompletedList.setAdapter(offerAdapter);
					}

					// The empty-state container is only ever shown here, never hidden again.
					if (user.getTask() != null  && user.getTask().size() == 0) {
						noTaskContainer.setVisibility(View.VISIBLE);
					}

			

				
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
	
	void loadProfile( ) {
		String getProfileApi = "https://backend.example/ajax/userProfile.php?__nonce=NONCE_PLACEHOLDER&action=get_profile&loginKey=" + authHelper.getPrivateKey();
		

        StringRequest stringRequest = new StringRequest(Request.Method.POST, getProfileApi, response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        
                        Gson gson = new Gson();
                        
                        int status = jsonObj.getInt("status");
                        // Any other status leaves the views as they were.
                        if (status == 200) {
							user = gson.fromJson(jsonObj.getJSONObject("data").toString(), User.class);
							populateProfile();
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }, error -> {
					error.printStackTrace();
            }) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("username", profileUsername);
				return params;
			}
		};

		RequestManager.getInstance(EditProfile.this).addToRequestQueue(stringRequest);
    }
	
    void sendFollowUpdate() {
        String followApi = "https://backend.example/ajax/userProfile.php?__nonce=NONCE_PLACEHOLDER&action=follow&loginKey=" + authHelper.getPrivateKey();

        // The displayed count changes before the request is sent and does not depend on the
        // server's answer. Before the profile has arrived there is no count to change yet.
        if (user != null) {
            if (likeButton.isLiked()) {
                user.setFollowers(user.getFollowers() + 1);

            } else {
                user.setFollowers(user.getFollowers() - 1);
            }

            followers.setText(NumberFormat.getNumberInstance().format(user.getFollowers()));
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, followApi, response -> {
            }, error -> {
                    error.printStackTrace();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // "profile" is the profile being viewed; "username" is the signed-in user.
                    params.put("profile", profileUsername);
                    params.put("username", session.getUsername());
                    
                    return params;
                }
            };

        RequestManager.getInstance(EditProfile.this).addToRequestQueue(stringRequest);

    }
}
