package app.pelnetia.earn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.github.florent37.shapeofview.shapes.CircleView;
import com.like.LikeButton;

/**
 * ButterKnife.bind finds this class by name; field names, method names and view ids must match
 * EditProfile and its layout.
 */
public class EditProfile_ViewBinding implements Unbinder {
    public EditProfile_ViewBinding(EditProfile target, View source) {

        View view;
        // Tapping the photo and tapping the plus icon both call onProfileImageClick, which returns
        // early on someone else's profile.
        view = Utils.findRequiredView(source, R.id.img_profile, "field 'imgProfile' and method 'onProfileImageClick'");
        target.imgProfile = Utils.castView(view, R.id.img_profile, "field 'imgProfile'", ImageView.class);
        // ButterKnife's debouncing listener drops rapid repeat taps, so one quick double tap does
        // not start two permission checks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View source) {
                target.onProfileImageClick();
            }
        });
        // EditProfile hides this container by default and shows it only for the own profile.
        target.imgPlusContainer = Utils.findRequiredViewAsType(source, R.id.img_plus_container, "field 'imgPlusContainer'", CircleView.class);
        target.mUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUsername'", TextView.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
        target.likeButton = Utils.findRequiredViewAsType(source, R.id.likeBtn, "field 'likeButton'", LikeButton.class);
        target.followers = Utils.findRequiredViewAsType(source, R.id.followers, "field 'followers'", TextView.class);
        target.following = Utils.findRequiredViewAsType(source, R.id.following, "field 'following'", TextView.class);
        target.earning = Utils.findRequiredViewAsType(source, R.id.earning, "field 'earning'", TextView.class);
        target.mPills = Utils.findRequiredViewAsType(source, R.id.pills, "field 'mPills'", RecyclerView.class);

        // Tapping the completed-tasks list and the view-all link both open MainActivity on the
        // premiumTask tab.
        view = Utils.findRequiredView(source, R.id.taskCompletedList, "field 'taskCompletedList' and method 'goToPremiumTask'");
        target.taskCompletedList = Utils.castView(view, R.id.taskCompletedList, "field 'taskCompletedList'", RecyclerView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View source) {
                target.goToPremiumTask();
            }
        });
        target.noTaskContainer = Utils.findRequiredViewAsType(source, R.id.noTaskContainer, "field 'noTaskContainer'", LinearLayout.class);


        view = Utils.findRequiredView(source, R.id.viewAllPremiumTasks, "method 'goToPremiumTask'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View source) {
                target.goToPremiumTask();
            }
        });

        view = Utils.findRequiredView(source, R.id.img_plus, "method 'onProfileImageClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View source) {
                target.onProfileImageClick();
            }
        });

    }

    @Override
    public void unbind() {
    }
}
