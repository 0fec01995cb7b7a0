/*
 * ButterKnife binding for WalletTicketActivity. The constructor looks up each required view by id
 * in source, casts it to the field's type and assigns it to the activity's field. It also makes a
 * click on redeemBtn call participate.
 */
package app.pelnetia.earn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WalletTicketActivity_ViewBinding implements Unbinder {
  public WalletTicketActivity_ViewBinding(final WalletTicketActivity target, View source) {
    // The description string only labels the error that ButterKnife raises when the id is missing
    // from the layout or has the wrong type.
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.participationCost = Utils.findRequiredViewAsType(source, R.id.entree_fee, "field 'participationCost'", TextView.class);
    target.participationText = Utils.findRequiredViewAsType(source, R.id.participationText, "field 'participationText'", TextView.class);
    target.hourCount = Utils.findRequiredViewAsType(source, R.id.hourCount, "field 'hourCount'", TextView.class);
    target.minuteCount = Utils.findRequiredViewAsType(source, R.id.minuteCount, "field 'minuteCount'", TextView.class);
    target.secondCount = Utils.findRequiredViewAsType(source, R.id.secondCount, "field 'secondCount'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.tos = Utils.findRequiredViewAsType(source, R.id.tos, "field 'tos'", RecyclerView.class);
    View view = Utils.findRequiredView(source, R.id.redeemBtn, "field 'redeemBtn' and method 'participate'");
    target.redeemBtn = Utils.castView(view, R.id.redeemBtn, "field 'redeemBtn'", TextView.class);
    // DebouncingOnClickListener drops a second click that comes before the next frame, so a quick
    // double tap triggers participate only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.participate();
      }
    });
  }

  /**
   * Does nothing, so the activity's fields keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
