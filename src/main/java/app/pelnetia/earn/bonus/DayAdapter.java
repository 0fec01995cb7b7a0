/*
 * Binds each DayInfo to a day cell: the day name, a points count that counts up, and a colour
 * taken from the day's status, with taps sent to the ActiveZoneClickListener. ActiveZoneFragment
 * creates a new adapter with a fresh list for each week it shows, so the list is not changed while
 * bound.
 */
package app.pelnetia.earn.bonus;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    /**
     * Kept as given, not copied; the item count is its size.
     */
    ArrayList<DayInfo> days;
    private ActiveZoneFragment.ActiveZoneClickListener listener;

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_active, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // day is set before bind because both bind and the click handler read it.
        holder.day = days.get(position);
        holder.bind(listener);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public DayAdapter(ArrayList<DayInfo> days, ActiveZoneFragment.ActiveZoneClickListener listener) {
        this.listener = listener;
        this.days = days;
    }

    public static class DayInfo {
        /**
         * A status left at 0 matches none of these and takes the transparent default colour.
         */
        public final static int NOT_OPENED = 2;
        public final static int OPENED = 1;
        public final static int MISSED = 3;
        private int status;
        private String dayName;
        private int points;

        public void setPoints(int points) {
            this.points = points;
        }

        public int getPoints() {
            return points;
        }

        public int getStatus() {
            return status;
        }

        public String getDayName() {
            return dayName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setDayName(String dayName) {
            this.dayName = dayName;
        }
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView points;
        private TextView dayLabel;
        private View statusBar;
        LinearLayout pointContainer;
        public DayInfo day;

        public DayViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            pointContainer = rootView.findViewById(R.id.pointContainer);
            dayLabel = rootView.findViewById(R.id.day);
            statusBar = rootView.findViewById(R.id.statusColor);
            points = rootView.findViewById(R.id.points);
        }

        public void bind(ActiveZoneFragment.ActiveZoneClickListener listener) {
            // The lambda reads the holder's day field when tapped, so a recycled holder reports
            // the day bound to it at that moment.
            rootView.setOnClickListener(view -> listener.onDayClick(day));
            int color;

            // Each bind fades the points in from 0 over 500 ms; clearing the listener drops one
            // left on the view's animator by an earlier run.
            pointContainer.setAlpha(0);
            pointContainer
                    .animate()
                    .alpha(1).setDuration(500)
                    .setListener(null);

            ValueAnimator valueAnimator = new ValueAnimator();
            // Counts from 0 up to the day's points, for example 0 to 70 over 500 ms, formatted
            // with the default locale's number grouping.
            valueAnimator.setObjectValues(0, day.getPoints());
            valueAnimator.addUpdateListener(animation -> {
                NumberFormat numberFormat = NumberFormat.getInstance();
                String animatedText = numberFormat.format(animation.getAnimatedValue());
                points.setText(animatedText);
            });
            valueAnimator.setDuration(500);
            valueAnimator.start();

            switch (day.getStatus()) {
                case DayInfo.MISSED:
                    color = rootView.getContext().getResources().getColor(R.color.colorError);
                    break;
                case DayInfo.OPENED:
                    color = rootView.getContext().getResources().getColor(R.color.colorSuccess);
                    break;
                case DayInfo.NOT_OPENED:
                    color = rootView.getContext().getResources().getColor(R.color.colorMuted);
                    break;
                default:
                    color = Color.TRANSPARENT;
            }

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            // The radius is in pixels.
            shape.setCornerRadius(20);
            shape.setColor(color);

            dayLabel.setText(day.getDayName());
            dayLabel.setTextColor(color);
            // Background tint lists exist only from API 21, so older devices skip this tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pointContainer.setBackgroundTintList(ColorStateList.valueOf(color));
            }
            statusBar.setBackground(shape);
            // Grows the status bar from its measured width to 70 pixels; a cell not yet laid out
            // measures 0, so it grows from 0.
            ValueAnimator animator = ValueAnimator.ofInt(statusBar.getMeasuredWidth(), 70);
            animator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
                // Update width
                layoutParams.width = value;
                // Apply new width
                statusBar.setLayoutParams(layoutParams);
            });
            animator.setDuration(300);
            animator.start();
        }
    }

}
