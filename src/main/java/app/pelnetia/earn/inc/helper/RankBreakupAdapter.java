/*
 * Lists prize tiers in a RecyclerView, one row per RankBreakup with its rank and payout text.
 * onBindViewHolder hands the entry to the holder. The holder's bind runs both strings through
 * AppUtils.formatHtml and puts a coin icon before the payout unless the payout type is 1, the same
 * rule the quiz cards follow.
 */
package app.pelnetia.earn.inc.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.model.RankBreakup;

import java.util.ArrayList;

public class RankBreakupAdapter extends RecyclerView.Adapter<RankBreakupAdapter.RankBreakupViewHolder> {

    /**
     * Held by reference, so the row count follows the caller's list.
     */
    private ArrayList<RankBreakup> rankBreakups;

    public RankBreakupAdapter(ArrayList<RankBreakup> rankBreakups) {
        this.rankBreakups = rankBreakups;
    }

    @Override
    public void onBindViewHolder(@NonNull RankBreakupViewHolder holder, int position) {
        holder.rankBreakup = rankBreakups.get(position);
        holder.bind();
    }

    @NonNull
    @Override
    public RankBreakupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rank_breakup, parent, false);
        return new RankBreakupViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return rankBreakups.size();
    }

    class RankBreakupViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        RankBreakup rankBreakup;
        TextView rankText;
        TextView payoutText;

        public RankBreakupViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            rankText = this.rootView.findViewById(R.id.rank);
            payoutText = this.rootView.findViewById(R.id.payout);
        }

        public void bind(){
            rankText.setText(AppUtils.formatHtml(rankBreakup.getRank()));
            payoutText.setText(AppUtils.formatHtml(rankBreakup.getPayout()));
            // Both branches set the drawable, so a reused row never keeps the icon from its
            // previous entry.
            if(rankBreakup.getPayoutType() != 1) {
                payoutText.setCompoundDrawablesRelativeWithIntrinsicBounds(rootView.getContext().getResources().getDrawable(R.drawable.ic_coins), null, null, null);
            } else {
                payoutText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
        }
    }
}
