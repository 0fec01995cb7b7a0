/*
 * Shows a RecyclerView of text rows, each with a container whose background marks its Text as
 * checked or not. onBindViewHolder sets the holder's Text, then bind copies its string into the
 * row and picks the color.
 */
package app.pelnetia.earn.inc.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.model.Text;

import java.util.ArrayList;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder>{

    ArrayList<Text> texts;

    public TextListAdapter(ArrayList<Text> texts) {
        this.texts = texts;
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.text = texts.get(position);
        holder.bind();
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listview_tick_item, parent, false);
        return new TextViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    class TextViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        Text text;
        LinearLayout thumbnailContainer;

        public TextViewHolder(View rootView) {
            super(rootView);

            textView = rootView.findViewById(R.id.text);
            thumbnailContainer = rootView.findViewById(R.id.thumbnail_container);
        }

        public void bind(){
            textView.setText(text.getText());
            // Checked rows get colorSecondary and the rest get colorMutedDark. Both branches set a
            // color, so a reused row never keeps its old one.
            if(text.isCheck()) {
                thumbnailContainer.setBackgroundColor(thumbnailContainer.getResources().getColor(R.color.colorSecondary));
            }
            else {
                thumbnailContainer.setBackgroundColor(thumbnailContainer.getResources().getColor(R.color.colorMutedDark));
            }
        }
    }
}
