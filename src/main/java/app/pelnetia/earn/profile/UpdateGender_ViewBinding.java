/*
 * Connects UpdateGender to its layout by looking up the two option rows, their thumbnails and the
 * continue card by id and storing them in the activity's fields. It adds no click handlers;
 * UpdateGender attaches those in onCreate after ButterKnife.bind has run this constructor. A
 * missing id fails at binding time, and unbind leaves the fields set.
 */
package app.pelnetia.earn.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;

import app.pelnetia.earn.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.card.MaterialCardView;

public class UpdateGender_ViewBinding implements Unbinder {
  public UpdateGender_ViewBinding(UpdateGender target, View view) {
    target.male = Utils.findRequiredViewAsType(view, R.id.male, "field 'male'", LinearLayout.class);
    target.female = Utils.findRequiredViewAsType(view, R.id.female, "field 'female'", LinearLayout.class);
    target.male_thumbnail = Utils.findRequiredViewAsType(view, R.id.male_thumbnail, "field 'male_thumbnail'", ImageView.class);
    target.female_thumbnail = Utils.findRequiredViewAsType(view, R.id.female_thumbnail, "field 'female_thumbnail'", ImageView.class);
    target.continueBtn = Utils.findRequiredViewAsType(view, R.id.continueBtn, "field 'continueBtn'", MaterialCardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
