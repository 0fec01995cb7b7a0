/*
 * Binds UploadAvatar's views for ButterKnife: it finds the avatar image, the grid and the continue
 * card in the source view and assigns them to the activity's package-private fields. Taps on the
 * avatar image reach onProfileImageClick through a debouncing listener. unbind is empty, so the
 * fields keep their views.
 */
package app.pelnetia.earn.profile;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.card.MaterialCardView;

public class UploadAvatar_ViewBinding implements Unbinder {
    public UploadAvatar_ViewBinding(final UploadAvatar target, View source) {
        View view;
        // findRequiredView fails with the given description if the id is missing from the layout.
        view = Utils.findRequiredView(source, R.id.avatar, "field 'avatar' and method 'onProfileImageClick'");
        target.avatar = Utils.castView(view, R.id.avatar, "field 'avatar'", ImageView.class);
        // DebouncingOnClickListener ignores rapid repeat taps, so one burst of taps starts the
        // permission flow only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onProfileImageClick();
            }
        });
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.continueBtn = Utils.findRequiredViewAsType(source, R.id.continueBtn, "field 'continueBtn'", MaterialCardView.class);
    }

    @Override
    public void unbind() {
    }
}
