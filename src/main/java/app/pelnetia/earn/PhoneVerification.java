/*
 * Verifies the user's phone number in two steps: a phone panel collects the number through the
 * country-code picker, then a code panel collects a one-time code. A stored flag in UserDataStore
 * picks the route, either Firebase PhoneAuthProvider driven by mCallbacks or POST requests to
 * verifyPhone.php that send and check the code. Both routes end in navigateAfterVerification,
 * which stores the number and picks the next screen. The Firebase route first posts the number and
 * country to profile.php. verificationId and resendToken carry state from onCodeSent to later
 * verify and resend calls, so a Firebase code entered before onCodeSent has fired is ignored.
 */
package app.pelnetia.earn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;
import app.pelnetia.earn.profile.InviteFriends;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.chaos.view.PinView;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user verify their mobile number. Supports both Firebase phone-number verification
 * and the server-side OTP flow, depending on config.
 */
public class PhoneVerification extends AppCompatActivity {
    /**
     * Bound to phoneInput in onCreate, so getFullNumberWithPlus and isValidFullNumber read the
     * typed carrier number combined with the selected country code.
     */
    CountryCodePicker ccp;
    EditText phoneInput;
    TextView message, resendButton, codeTextInfo, verifyPhoneNumberText;
    PinView otp;
    LoginSession session;
    UserDataStore userDataStore;
    LinearLayout otpContainer, phoneContainer;

    private FirebaseAuth mAuth;
    /**
     * Set only in onCodeSent. While it is null, verifyOtp does nothing on the Firebase route.
     */
    String verificationId;
    /**
     * Once onCodeSent stores it, submitPhoneNumber passes it to verifyPhoneNumber, so later sends
     * are resends within the same session instead of fresh requests.
     */
    PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Cleared on every tick of the countdown and set when the countdown ends. The resend button's
     * click handler checks it, so taps during the countdown do nothing.
     */
    private boolean resendEnabled = false;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks
            mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // An auto-retrieved SMS code is written into the PinView and sent through verifyOtp.
            // That is the same path a typed code takes, which builds the credential from
            // verificationId.
            String code = credential.getSmsCode();
            if (code != null) {
                otp.setText(code);
                verifyOtp(code);
            } else {
                // Verified at once, with no code to type: the credential signs in by itself.
                signInWithCredential(credential);
            }
        }


        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Returns to the phone panel so the user can correct the number and send again.
            setOtpInputVisible(false);
            showMessage(getString(R.string.error_server),true);
            e.printStackTrace();

            // showMessage overwrites the single message view, so these specific texts replace the
            // generic server error set above. Other exception types keep the generic text.
            if (e instanceof com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                showMessage(getString(R.string.fui_error_session_expired),true);
            } else if (e instanceof FirebaseTooManyRequestsException) {
                showMessage(getString(R.string.fui_error_quota_exceeded),true);
            }
        }

        @Override
        public void onCodeSent(String verificationId,
                               PhoneAuthProvider.ForceResendingToken token) {
            // Save verification ID and resending token so we can use them later
            PhoneVerification.this.verificationId = verificationId;
            resendToken = token;

            // The countdown starts only once Firebase reports the code as sent, so resending stays
            // locked for 60 seconds from that moment.
            startResendTimer();
        }
    };

	/**
	 * Saves the verified number and records the "mobileVerified" event before choosing a screen.
	 * An incomplete profile goes to CompleteProfile. Otherwise, with invite-friends on,
	 * InviteFriends opens only when the activity log has no entries for today, and everything else
	 * goes to MainActivity. finish takes this screen off the back stack.
	 */
	private void navigateAfterVerification() {
		userDataStore.setPhone(ccp.getFullNumberWithPlus());
		PostbackAnalytics.getInstance(this).trackEvent("mobileVerified");
		Intent intent;
		if (!userDataStore.getProfileCompleted()) {
			intent = new Intent(PhoneVerification.this,
					app.pelnetia.earn.CompleteProfile.class);
		} else if (userDataStore.getInviteFriends()) {
			ActivityLogDatabase logs = new ActivityLogDatabase(getApplicationContext());
			if (logs.countToday() == 0) {
				intent = new Intent(PhoneVerification.this, InviteFriends.class);
			} else {
				intent = new Intent(PhoneVerification.this, MainActivity.class);
			}
		} else {
			intent = new Intent(PhoneVerification.this, MainActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Runs only after a successful Firebase sign-in. It posts the full number and the picker's
	 * country name code, and any success response leads to navigateAfterVerification whatever its
	 * body says.
	 */
	private void registerProfile() {
		showMessage(getString(R.string.prompt_processing),false);
		// The session's private key is appended to the query string as loginKey, without encoding.
		String url = "https://api.example/ajax/profile.php?__nonce=YOUR_API_NONCE&loginKey=" + session.getPrivateKey();

		// Built once when the request is created, so getParams sends the number as it was at this
		// moment, even if the picker changes before the request goes out.
		final HashMap<String, String> params = new HashMap<>();
		params.put("phone", ccp.getFullNumberWithPlus());
		params.put("country", ccp.getSelectedCountryNameCode());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
                        navigateAfterVerification();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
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
	 * Server route for sending a code: posts the full number with action=send. A JSON status of
	 * 200 shows the code panel, shows the server's msg and starts the resend countdown. Any other
	 * status changes nothing here. A body that isn't valid JSON, or a network error, returns to
	 * the phone panel with the generic server error.
	 */
	void sendVerificationCode() {
		final HashMap<String, String> params = new HashMap<>();
		params.put("phone", ccp.getFullNumberWithPlus());


		String url = "https://api.example/ajax/verifyPhone.php?action=send&__nonce=YOUR_API_NONCE&loginKey=" + session.getPrivateKey();

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					JSONObject json;
					try {
						json = new JSONObject(response);
						if (json.getInt("status") == 200) {
							setOtpInputVisible(true);
							showMessage(json.getString("msg"), false);
							startResendTimer();
						}
					} catch (JSONException e) {
						setOtpInputVisible(false);
						showMessage(getResources().getString(R.string.error_server), true);
						e.printStackTrace();
					}

				}, error -> {
			setOtpInputVisible(false);
			showMessage(getResources().getString(R.string.error_server), true);
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};

		RequestManager.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * Each call starts a new 60000 ms timer that ticks every 1000 ms. The label shows whole
	 * seconds left by integer division, so 45500 ms remaining displays as 45.
	 */
	void startResendTimer() {
		// Resets the PinView line to the primary color, undoing the error color set after a
		// rejected code.
		otp.setLineColor(getResources().getColor(R.color.colorPrimary));
		resendButton.setVisibility(View.VISIBLE);
		new CountDownTimer(60000, 1000) {
			@Override
			public void onFinish() {
				resendEnabled = true;
				resendButton.setTextColor(getResources().getColor(R.color.colorError));
				resendButton.setText(getString(R.string.fui_resend_code));
			}

			@Override
			public void onTick(long millisUntilFinished) {
				resendEnabled = false;
				resendButton.setText(getString(R.string.fui_resend_code_in, millisUntilFinished / 1000));
				resendButton.setTextColor(getResources().getColor(R.color.colorDark));
			}
		}.start();
	}

	/**
	 * Slides the logo in from 500 px to the left over 500 ms. Over 1000 ms, it also blends the
	 * scroll container's background gradient from the muted light color toward the primary light
	 * color at the bottom.
	 */
	public void animateIntro() {
		ImageView logo = findViewById(R.id.logo);
		logo.setTranslationX(-500);
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(logo, "translationX", 0);
		objectAnimator.setDuration(500);
		objectAnimator.start();
		final ScrollView container = findViewById(R.id.container);
		final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorMutedLight), getResources()
				.getColor(R.color.colorPrimaryLight));
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				try {
					// The bottom color changes on every frame, so a new GradientDrawable is built
					// per update. The top color stays colorMutedLight throughout.
					GradientDrawable gradientDrawable =
							new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
									getResources().getColor(R.color.colorMutedLight),
									(Integer) animator.getAnimatedValue()
							});
					gradientDrawable.setCornerRadius(0f);
					container.setBackground(gradientDrawable);

				} catch (Exception e) {
					e.printStackTrace();
					// Cancelling stops the same failure from repeating on every remaining frame.
					colorAnimation.cancel();
				}
			}
		});
		colorAnimation.setDuration(1000);
		colorAnimation.start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verification);
		// Initialize Firebase Auth
		mAuth = FirebaseAuth.getInstance();
		session = new LoginSession(this);
		userDataStore = new UserDataStore(this);

		phoneContainer = findViewById(R.id.phoneContainer);
		otpContainer = findViewById(R.id.otpContainer);
		TextView welcomeText = findViewById(R.id.welcomeText);
		welcomeText.setText("Welcome " + userDataStore.getName());

		otp = findViewById(R.id.otp);
		otp.setAnimationEnable(true);
		otp.setLineColor(getResources().getColor(R.color.colorPrimary));

		ccp = findViewById(R.id.ccp);
		phoneInput = findViewById(R.id.phoneNumber);
		ccp.registerCarrierNumberEditText(phoneInput);
		// Auto-formatting is switched off so the edit text holds only the digits the user types.
		ccp.setNumberAutoFormattingEnabled(false);
		// Prefills the picker and the input with the number already stored for the user.
		ccp.setFullNumber(userDataStore.getPhone());

		// Submits on the listed IME actions or on an Enter key press, and consumes only those
		// events.
		phoneInput.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_SEND
					|| event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				submitPhoneNumber();
				return true;
			}
			return false;
		});

		// Verifies on Done or Enter but returns false, so the event is never marked as handled
		// here.
		otp.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				verifyOtp(otp.getText().toString());
			}
			return false;
		});

		message = findViewById(R.id.message);
		resendButton = findViewById(R.id.resendCodeButton);
		codeTextInfo = findViewById(R.id.codeTextInfo);
		verifyPhoneNumberText = findViewById(R.id.verifyPhoneNumberText);

		MaterialCardView verifyCard = findViewById(R.id.verifyPhoneNumber);
		verifyCard.setOnClickListener(v -> {
			verifyOtp(otp.getText().toString());
		});

		MaterialCardView submitCard = findViewById(R.id.submitPhoneNumber);
		submitCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPhoneNumber();
			}
		});

		TextView termsAndServicesText = findViewById(R.id.sponsor_tos);
		String termsText = getString(R.string.fui_sms_terms_of_service,
				getString(R.string.fui_verify_phone_number));
		termsAndServicesText.setText(termsText);

		// A resend goes through submitPhoneNumber again, which repeats the validation, the choice
		// based on resendToken and the chosen send route.
		resendButton.setOnClickListener(v -> {
			if (resendEnabled) {
				submitPhoneNumber();
			}
		});

		// The screen starts on the phone panel, with the code panel hidden.
		setOtpInputVisible(false);
		/* Show intro animation */
		animateIntro();
	}


	/**
	 * Clears the message, then stops with an error on the input if the picker rejects the number.
	 * Otherwise it fills the code prompt with the full number and hides resend until a new
	 * countdown starts. It sends through Firebase with a 60-second timeout, reusing resendToken
	 * once one exists, or through the server. The code panel is shown straight away without
	 * waiting for either reply, and the failure handlers switch back to the phone panel.
	 */
	void submitPhoneNumber() {
		showMessage("",false);
		/* Check if the phone number is valid.. */
		if (!ccp.isValidFullNumber()) {
			phoneInput.setError(getString(R.string.fui_invalid_phone_number));
			return;
		}

		codeTextInfo.setText(getString(R.string.fui_enter_confirmation_code, ccp.getFullNumberWithPlus()));
		resendButton.setVisibility(View.GONE);
		if (userDataStore.getUseFirebaseMobileVerification()) {
			/* Send request to firebase Auth to send the otp to mobile */
			if (resendToken == null) {
				PhoneAuthProvider.getInstance().verifyPhoneNumber(ccp.getFullNumberWithPlus(),
						60, TimeUnit.SECONDS, this, mCallbacks);
			} else {
				PhoneAuthProvider.getInstance().verifyPhoneNumber(ccp.getFullNumberWithPlus(),  // Phone number to verify
						60, TimeUnit.SECONDS, this, mCallbacks, resendToken);
			}
		} else {
			/* Use the server to send the otp */
			sendVerificationCode();
		}

		setOtpInputVisible(true);
	}

	/**
	 * err selects the error color, otherwise the primary color. Passing empty text clears the
	 * message.
	 */
	private void showMessage(String text, boolean err) {
		message.setText(text);
		if (err) {
			message.setTextColor(getResources().getColor(R.color.colorError));
		} else {
			message.setTextColor(getResources().getColor(R.color.colorPrimary));
		}
	}

	/**
	 * Despite the parameter name, true restores the idle "verify" label and false shows the
	 * "verifying" label while sign-in runs.
	 */
	private void setVerifyingState(boolean verified) {
		if (verified)
			verifyPhoneNumberText.setText(getString(R.string.fui_verify_phone_number));
		else
			verifyPhoneNumberText.setText(getString(R.string.fui_verifying));
	}

	/**
	 * The Firebase route needs both a verificationId and non-empty text, and otherwise returns
	 * silently. The server route sends the text as given, including empty.
	 */
	private void verifyOtp(String text) {
		otp.setLineColor(getResources().getColor(R.color.colorPrimary));
		if (userDataStore.getUseFirebaseMobileVerification()) {
			// [START verify_with_code]
			if (verificationId != null && !TextUtils.isEmpty(text)) {
				setVerifyingState(false);
				PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, text);

				signInWithCredential(credential);
			}
			// [END verify_with_code]
		} else {
			verifyOtpWithServer(text);
		}
	}

	// [START sign_in_with_phone]
	private void signInWithCredential(PhoneAuthCredential credential) {
		// The listener is tied to this activity, so the result is delivered through the
		// activity-scoped task listener.
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(PhoneVerification.this, new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(com.google.android.gms.tasks.Task<AuthResult> task) {
						// On success the label is restored and registerProfile posts the number
						// before navigating. On failure the code is marked wrong in red and the
						// user stays on the code panel.
						if (task.isSuccessful()) {
							setVerifyingState(true);
							registerProfile();
						} else {
							setVerifyingState(true);
							otp.setError(getString(R.string.fui_incorrect_code_dialog_body));
							otp.setLineColor(getResources().getColor(R.color.colorError));
							showMessage(getString(R.string.fui_incorrect_code_dialog_body), true);
						}
					}
				});
	}
	// [END sign_in_with_phone]

	private void verifyOtpWithServer(String text) {
		// Server route for checking a code: posts the number and the typed code with
		// action=verify. Status 200 shows msg and navigates directly, without the profile.php call
		// the Firebase route makes. Any other status shows the server's err text. A body that
		// isn't valid JSON is only logged, and the screen stays as it was.
		String url = "https://api.example/ajax/verifyPhone.php?action=verify&__nonce=YOUR_API_NONCE&loginKey=" + session.getPrivateKey();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status == 200) {
							showMessage(jsonObject.getString("msg"), false);
							navigateAfterVerification();
						} else {
							showMessage(jsonObject.getString("err"), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}, error -> showMessage(getResources().getString(R.string.error_server), true)) {
			@Override
			protected Map<String, String> getParams() {
				// Unlike sendVerificationCode, the map is built when Volley asks for it, so it
				// reads the picker at send time.
				HashMap<String, String> params = new HashMap<>();
				params.put("phone", ccp.getFullNumberWithPlus());
				params.put("otp", text);
				return params;
			}

		};

		RequestManager.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * Both panels are first hidden and made transparent, so only the chosen one becomes visible
	 * and fades in over 500 ms. The other panel is already GONE, so its fade-out only re-applies
	 * GONE when it ends. Clearing the listener on the view that fades in stops an earlier end
	 * listener from hiding it again.
	 */
	void setOtpInputVisible(boolean visible) {
		otpContainer.setAlpha(0.0f);
		phoneContainer.setAlpha(0.0f);
		otpContainer.setVisibility(View.GONE);
		phoneContainer.setVisibility(View.GONE);

		if (visible) {
			otpContainer.setVisibility(View.VISIBLE);
			otpContainer.animate().alpha(1.0f).setDuration(500).setListener(null);
			phoneContainer.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					phoneContainer.setVisibility(View.GONE);
				}
			});
		} else {
			phoneContainer.setVisibility(View.VISIBLE);
			phoneContainer.animate().alpha(1.0f).setDuration(500).setListener(null);
			otpContainer.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					otpContainer.setVisibility(View.GONE);
				}
			});
		}
	}
}
