package app.pelnetia.earn.profile;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

import com.google.android.material.card.MaterialCardView;

/**
 * Runs from ButterKnife.bind in UploadAvatar.onCreate. Tapping the avatar preview starts the same
 * permission and picker flow as the add-photo tile.
 */
public class UploadAvatar_ViewBinding implements Unbinder {
    public UploadAvatar_ViewBinding(final UploadAvatar target, View source) {
        View view;
        view = c_2.a(source, R.id.avatar, "field 'avatar' and method 'onProfileImageClick'");
        target.avatar = c_2.a(view, R.id.avatar, "field 'avatar'", ImageView.class);
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.onProfileImageClick();
            }
        });
        target.list = c_2.b(source, R.id.list, "field 'list'", RecyclerView.class);
        target.continueBtn = c_2.b(source, R.id.continueBtn, "field 'continueBtn'", MaterialCardView.class);
    }
}
