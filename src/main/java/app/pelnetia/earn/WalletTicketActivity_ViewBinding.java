package app.pelnetia.earn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

/**
 * Assigns views by id onto WalletTicketActivity's fields, which must stay accessible from this
 * class for these assignments.
 */
public class WalletTicketActivity_ViewBinding implements Unbinder {
  public WalletTicketActivity_ViewBinding(final WalletTicketActivity target, View source) {
    target.thumbnail = c_2.b(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.participationCost = c_2.b(source, R.id.entree_fee, "field 'participationCost'", TextView.class);
    target.participationText = c_2.b(source, R.id.participationText, "field 'participationText'", TextView.class);
    target.hourCount = c_2.b(source, R.id.hourCount, "field 'hourCount'", TextView.class);
    target.minuteCount = c_2.b(source, R.id.minuteCount, "field 'minuteCount'", TextView.class);
    target.secondCount = c_2.b(source, R.id.secondCount, "field 'secondCount'", TextView.class);
    target.title = c_2.b(source, R.id.title, "field 'title'", TextView.class);
    target.tos = c_2.b(source, R.id.tos, "field 'tos'", RecyclerView.class);
    // The same redeemBtn view is both bound to the field and wired to participate on click.
    View view = c_2.a(source, R.id.redeemBtn, "field 'redeemBtn' and method 'participate'");
    target.redeemBtn = c_2.a(view, R.id.redeemBtn, "field 'redeemBtn'", TextView.class);
    view.setOnClickListener(new b_2() {
      @Override
      public void a(View p0) {
        target.participate();
      }
    });
  }

  @Override
  public void a() {
  }
}
