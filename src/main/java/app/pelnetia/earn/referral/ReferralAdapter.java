/*
 * Binds a list of ReferralUser rows to a RecyclerView, showing each user's display name and
 * username as formatted HTML, with two action buttons. The chat button opens SupportActivity in
 * chatWithMember mode for the row's cleaned username. The phone button opens the dialer with the
 * row's phone value. Both launches add FLAG_ACTIVITY_NEW_TASK because they start from the stored
 * Context, which need not be an Activity, and both catch and print launch failures.
 */
package app.pelnetia.earn.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.SupportActivity;
import app.pelnetia.earn.inc.AppUtils;

import java.util.List;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder> {

    /**
     * Held by reference, so getItemCount and every click read the current contents of the caller's
     * list.
     */
    private final List<ReferralUser> users;
    private final Context context;

    public ReferralAdapter(Context context, List<ReferralUser> items) {
        this.users = items;
        this.context = context;
    }

    @Override
    public ReferralViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.referral_user_list_single, parent, false);
        return new ReferralViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(final ReferralViewHolder holder, final int position) {
        // The bound user is stored on the holder, but the listeners below read users.get(position)
        // instead.
        holder.user = users.get(position);

        holder.nameView.setText(AppUtils.formatHtml(users.get(position).displayName));
        holder.usernameView.setText(AppUtils.formatHtml(users.get(position).username));

        // The listener is replaced on every bind and looks up the row by the position it was bound
        // with.
        holder.whatsappButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startChat(users.get(position).cleanUsername);
                    }
                }
        );
        holder.phoneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_DIAL);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("" + users.get(position).phone));

                        // As in startChat: a device that nothing can dial on keeps the list.
                        try {
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
    }

    /**
     * The username is passed under the "username" extra with type "chatWithMember". It is null
     * when setCleanUsername was never called.
     */
    private void startChat(String username) {
        try {
            Intent i = new Intent(context, SupportActivity.class);
            i.putExtra("type", "chatWithMember");
            i.putExtra("username", username);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class ReferralViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView usernameView;
        public final ImageButton whatsappButton;
        public final ImageButton phoneButton;


        public ReferralUser user;

        public ReferralViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            usernameView = view.findViewById(R.id.username);
            whatsappButton = view.findViewById(R.id.whatsapp);
            phoneButton = view.findViewById(R.id.phone);

        }

    }

    /**
     * A plain value object. ReferralListFragment fills it from each JSON element and then sets
     * cleanUsername through the setter.
     */
    public static class ReferralUser {
        public String displayName;
        public String username;
        public String cleanUsername;
        public String phone;


        public ReferralUser(String displayName, String username, String phone, String whatsapp) {
            this.displayName = displayName;
            this.username = username;
            this.phone = phone;
        }

        public void setCleanUsername(String cleanUsername) {
            this.cleanUsername = cleanUsername;
        }
    }
}
