/*
 * Renders wallet cards, each with a title, subtitle, balance, background colour and a row of
 * action buttons built in code at bind time. A web button opens its action as a URI through
 * ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK. Any other button type passes its action to
 * WalletListener.onRedeemRequested. bindCard empties the button container before onBindViewHolder
 * adds the buttons, so recycled holders never pile up old buttons.
 */
package app.pelnetia.earn.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.model.WalletCard;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletViewHolder> {

    private final List<WalletCard> cards;
    private final WalletFragment.WalletListener actionListener;
    public WalletAdapter(List<WalletCard> cards, WalletFragment.WalletListener actionListener) {
        this.cards = cards;
        this.actionListener = actionListener;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_wallet_item, parent, false);
        return new WalletViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        holder.card = cards.get(position);
        holder.bindCard();
        // 10dp is converted to pixels once per bind and used both as the side padding on button
        // text and as the basis of the gap between buttons.
        int padding = (int)AppUtils.dpToPx(10F, holder.cardView.getContext());
        if (holder.card.getButtons() != null) {
            for (int i = 0; i < holder.card.getButtons().size(); i++) {
                WalletCard.Button button = holder.card.getButtons().get(i);
                MaterialCardView buttonCard = (MaterialCardView) LayoutInflater.from(holder.cardView.getContext())
                        .inflate(R.layout.card_button, null, false);
                TextView text = buttonCard.findViewById(R.id.btnText);
                text.setText(button.getText());
                // Colours are colour strings parsed with Color.parseColor, which throws
                // IllegalArgumentException for a string it cannot parse.
                text.setTextColor(Color.parseColor(button.getColor()));
                text.setPadding(padding, 0, padding, 0);

                buttonCard.setCardBackgroundColor(Color.parseColor(button.getBackgroundColor()));
                buttonCard.setOnClickListener(v -> {
                    // Written as "web".equals so a null type falls through to the redeem branch
                    // instead of throwing.
                    if ("web".equals(button.getType())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(button.getAction()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        holder.cardView.getContext().startActivity(intent);
                    } else {
                        actionListener.onRedeemRequested(button.getAction());
                    }
                });
                LinearLayout container = new LinearLayout(holder.cardView.getContext());
                // The first button gets no left padding and each later one gets twice the padding;
                // for example, at 10dp = 20px the gap is 40px.
                if (i == 0) {
                    container.setPadding(0, 0, 0, 0);
                } else {
                    container.setPadding(padding * 2, 0, 0, 0);
                }
                // A weight of 1 on every wrapper makes them share the container's spare space
                // equally.
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                container.addView(buttonCard);
                holder.buttonContainer.addView(container);

            }
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public class WalletViewHolder extends RecyclerView.ViewHolder {
        public final MaterialCardView cardView;
        public WalletCard card;
        private TextView titleText, balanceText, subtitleText;
        private LinearLayout buttonContainer;

        public WalletViewHolder(View view) {
            super(view);
            // The item layout's root must be a MaterialCardView, or this cast throws.
            cardView = (MaterialCardView) view;
            buttonContainer = view.findViewById(R.id.buttonContainer);
            titleText = view.findViewById(R.id.title);
            balanceText = view.findViewById(R.id.balance);
            subtitleText = view.findViewById(R.id.subtitle);
        }

        /**
         * Fills the text views and card colour from card, so card must be set before this is
         * called.
         */
        public void bindCard() {
            titleText.setText(card.getTitle());
            subtitleText.setText(card.getSubtitle());
            balanceText.setText(card.getBalance());
            // Buttons from an earlier bind of this recycled holder are removed here, before
            // onBindViewHolder adds the current card's buttons.
            buttonContainer.removeAllViews();
            cardView.setCardBackgroundColor(Color.parseColor(card.getBackgroundColor()));
        }


    }
}
