/*
 * Shows a notice box prompting phone verification while no phone number is stored. initViews runs
 * from every constructor. It inflates the shared small-box layout and decides once whether to show
 * the prompt and wire the button, or to hide the card. A phone number saved after construction
 * does not change an existing view.
 */
package app.pelnetia.earn.inc.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.pelnetia.earn.PhoneVerification;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class verify_phone extends LinearLayout {

    private MaterialCardView container;
    private TextView textView;
    public MaterialCardView actionButton;
    private TextView actionButtonText;

    public verify_phone(Context context) {
        super(context);
        initViews(context);
    }

    public void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The views are inflated into this LinearLayout so the lookups below can find them.
        inflater.inflate(R.layout.layout_notification_small_box, this, true);
        container = findViewById(R.id.container);
        textView = findViewById(R.id.text);
        actionButton = findViewById(R.id.actionBtn);
        actionButtonText = findViewById(R.id.actionBtnText);

        // Provides the stored phone checked below and the username logged on tap.
        UserDataStore userDataStore = new UserDataStore(context);

        // Only prompt while no phone number is stored
        if (TextUtils.isEmpty(userDataStore.getPhone())) {
            // The bundle is built once with the username from construction and shared by every
            // tap.
            final Bundle bundle = new Bundle();
            bundle.putString("content", userDataStore.getUsername());
            bundle.putString("content_type", "verify_phone_notificiation_box_click");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            textView.setText(context.getResources().getString(R.string.prompt_update_phone_notification));
            actionButtonText.setText(context.getResources().getString(R.string.prompt_update_phone_action_btn_text));

            actionButton.setOnClickListener((view) -> {
                // Records Firebase Analytics' select_content event and then opens
                // PhoneVerification.
                firebaseAnalytics.logEvent("select_content", bundle);

                Intent intent = new Intent(context.getApplicationContext(), PhoneVerification.class);
                // This flag is needed because the context passed in may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            });

        } else {
            // With a phone already stored, the card is hidden and nothing is wired.
            container.setVisibility(GONE);
        }
    }

    public verify_phone(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public verify_phone(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public verify_phone(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }
}
