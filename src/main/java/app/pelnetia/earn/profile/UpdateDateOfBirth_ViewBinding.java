/*
 * Connects UpdateDateOfBirth to its layout. The constructor looks up each view by id and stores it
 * in the matching activity field, then attaches click handlers so the start button calls
 * startEarning and the continue button calls saveProfile. ButterKnife.bind in the activity's
 * onCreate creates it, after setContentView has inflated the layout. Every lookup is required, so
 * a layout lacking one of these ids fails during binding rather than later. unbind does nothing,
 * so the fields keep their views.
 */
package app.pelnetia.earn.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UpdateDateOfBirth_ViewBinding implements Unbinder {
  public UpdateDateOfBirth_ViewBinding(final UpdateDateOfBirth target, View view) {
    target.avatar = Utils.findRequiredViewAsType(view, R.id.avatar, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(view, R.id.name, "field 'name'", TextView.class);
    target.day = Utils.findRequiredViewAsType(view, R.id.day, "field 'day'", TextView.class);
    target.month = Utils.findRequiredViewAsType(view, R.id.month, "field 'month'", TextView.class);
    target.year = Utils.findRequiredViewAsType(view, R.id.year, "field 'year'", TextView.class);
    target.dob = Utils.findRequiredViewAsType(view, R.id.dob, "field 'dob'", LinearLayout.class);
    target.list = Utils.findRequiredViewAsType(view, R.id.list, "field 'list'", RecyclerView.class);
    target.dob_container = Utils.findRequiredViewAsType(view, R.id.dob_container, "field 'dob_container'", RelativeLayout.class);
    target.congrat_container = Utils.findRequiredViewAsType(view, R.id.congrat_container, "field 'congrat_container'", RelativeLayout.class);
    // DebouncingOnClickListener ignores extra clicks arriving right after one it handled, so a
    // quick double tap does not post the date twice.
    Utils.findRequiredView(view, R.id.start, "method 'startEarning'")
        .setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.startEarning();
          }
        });
    Utils.findRequiredView(view, R.id.continueBtn, "method 'saveProfile'")
        .setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.saveProfile();
          }
        });
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
