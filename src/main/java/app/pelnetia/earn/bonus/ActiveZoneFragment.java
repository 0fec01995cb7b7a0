/*
 * Shows the current month as weeks of day cells in a seven-column grid, with each cell marked
 * opened, missed or not yet opened from the local activity log, plus arrows to step between weeks.
 * buildWeekMap runs once in onCreate and fixes the week keys, and weekIndex starts at today's week
 * and moves only between the first and last key. Every showWeek rebuilds the day list and a new
 * DayAdapter from weekDays, dailyPoints and the log. On the first view of a day it logs an entry
 * and shows a confetti overlay. loadBonusData fills the bonus totals and per-day points, then
 * redraws the week.
 */
package app.pelnetia.earn.bonus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveZoneFragment extends Fragment {

    private View rootView;
    /**
     * Locale.US pattern gives the date keys for the activity log; onCreateView and buildDayItems
     * both use it, so their lookups hit the same keys.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * A WEEK_OF_MONTH key into weekDays; the arrow handlers keep it between firstKey and lastKey.
     */
    private int weekIndex;
    private Calendar calendar;
    private ActivityLogDatabase viewTracker;
    private DayAdapter dayAdapter;
    /**
     * TreeMap keeps week keys sorted, so firstKey and lastKey are the navigation bounds.
     */
    private TreeMap<Integer, ArrayList<Date>> weekDays;
    private ImageView nextWeekButton;
    private ImageView prevWeekButton;
    private TextView weekText;
    private FrameLayout congratulationContainer;
    private RecyclerView dayRecycler;
    private ConfettiManager confettiManager;
    private String loginKey;
    private ActiveZoneClickListener listener;
    private ViewGroup container;
    private TextView bonusAmountText, teamBonusText, totalBonusText;
    /**
     * Points per day of month, read at index day minus one; the 33 entries cover day 31. Day 1
     * reads index 0 and gets 10, and day 8 reads index 7 and gets 10 again. A successful
     * loadBonusData replaces the whole array with the server's list.
     */
    private int[] dailyPoints = new int[]{10, 20, 30, 40, 50, 60, 70, 10, 20, 30, 40, 50, 60, 70, 10, 20, 30, 40, 50, 60, 70, 10, 20, 30, 40, 50, 60, 70, 10, 20, 30, 40, 50};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        if (context instanceof ActiveZoneFragment.ActiveZoneClickListener) {
            // The same listener goes to every DayAdapter that showWeek creates, so day taps reach
            // the host activity.
            listener = (ActiveZoneFragment.ActiveZoneClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ActiveZoneClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Set by newInstance; stays null without arguments and is then appended to the request
            // URL as "null".
            loginKey = getArguments().getString("loginKey");
        }

        // calculate the week this month it is
        calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Calendar.getInstance uses the default locale's first day of week, as buildWeekMap does,
        // so today's week number is always a key of weekDays.
        weekIndex = calendar.get(Calendar.WEEK_OF_MONTH);
        weekDays = buildWeekMap();
        viewTracker = new ActivityLogDatabase(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_active_zone, container, false);
        dayRecycler = rootView.findViewById(R.id.dayRecyclerView);
        this.container = container;
        // show the week in a grid with 7 columns
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 7);
        dayRecycler.setLayoutManager(gridLayoutManager);
        dayRecycler.setAdapter(dayAdapter);

        nextWeekButton = rootView.findViewById(R.id.nextWeekBtn);
        prevWeekButton = rootView.findViewById(R.id.prevWeekBtn);
        weekText = rootView.findViewById(R.id.weekText);
        TextView openAppForDaysInstruction = rootView.findViewById(R.id.openAppForDaysInstruction);
        bonusAmountText = rootView.findViewById(R.id.bonusAmount);
        teamBonusText = rootView.findViewById(R.id.teamBonusAmount);
        totalBonusText = rootView.findViewById(R.id.totalBonusAmount);
        congratulationContainer = rootView.findViewById(R.id.congratulationContainer);
        congratulationContainer.setVisibility(View.GONE);
        MaterialCardView congratsContinue = rootView.findViewById(R.id.congratulationContinue);
        // The overlay only becomes visible in showCongratulations, which also sets
        // confettiManager, so the manager exists whenever this button can be tapped.
        congratsContinue.setOnClickListener(view -> {
            confettiManager.terminate();
            congratulationContainer.setVisibility(View.GONE);
        });

        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In a month whose days fall in weeks 1 to 5, a tap while week 5 is shown changes
                // nothing.
                if (weekIndex < weekDays.lastKey()) {
                    weekIndex++;
                    showWeek();
                }
            }
        });

        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (weekIndex > weekDays.firstKey()) {
                    weekIndex--;
                    showWeek();
                }
            }
        });


        // check open application was shown for today
        String today = dateFormat.format(new Date());
        // Logging before showing means any later view the same day finds a count of 1 and skips
        // the overlay.
        if (viewTracker.countForDay(today) == 0) {
            viewTracker.logActivity("view_active_zone");
            showCongratulations();
        }

        // Draws the grid right away with the default dailyPoints; loadBonusData redraws it once
        // the server values arrive.
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the week so statuses follow entries logged while the fragment was in the
        // background.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Started after the view exists because the response handler writes into the bonus
        // TextViews and the grid.
        loadBonusData();
    }

    private String getOrdinalSuffix(int value) {
        // Teens take "th" whatever their last digit, so 11, 12 and 13 give "th" while 21 gives
        // "st", 22 "nd" and 23 "rd".
        if (value >= 11 && value <= 13) {
            return "th";
        }
        switch (value % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
        }
        return "th";
    }

    /**
     * Starts at day 1 of the current month and steps one day at a time until the month changes,
     * appending each date to the list under its WEEK_OF_MONTH. For a 30-day month starting on a
     * Wednesday, with weeks starting Sunday, week 1 holds 4 days, weeks 2 to 4 hold 7 and week 5
     * holds 5. Only the day field is changed, so each stored Date keeps the clock time at which
     * this method ran.
     */
    private TreeMap<Integer, ArrayList<Date>> buildWeekMap() {
        TreeMap<Integer, ArrayList<Date>> weeks = new TreeMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        while (month == calendar.get(Calendar.MONTH)) {
            int week = calendar.get(Calendar.WEEK_OF_MONTH);
            ArrayList<Date> weeklyDays;
            // The first date seen for a week opens its list; later dates of the same week are
            // appended to it.
            if (weeks.get(week) == null) {
                weeklyDays = new ArrayList<>();
            } else {
                weeklyDays = weeks.get(week);
            }
            weeklyDays.add(calendar.getTime());
            weeks.put(week, weeklyDays);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return weeks;
    }

    private void loadBonusData() {
        // A GET request with the login key in the query string.
        String url = "https://api.example/ajax/activeZone.php?action=get&__nonce=YOUR_NONCE_HERE&loginKey=" + loginKey;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // Any other status leaves the labels, points and grid as they were.
                            if (responseObj.getInt("status") == 200) {

                                bonusAmountText.setText(responseObj.getString("bonus"));
                                teamBonusText.setText(responseObj.getString("teamBonus"));
                                totalBonusText.setText(responseObj.getString("total"));

                                // get daily login points
                                JSONArray points = responseObj.getJSONArray("dailyLoginPoints");
                                // The array takes the server's length; buildDayItems then reads it
                                // by day of month minus one.
                                dailyPoints = new int[points.length()];
                                for (int i = 0; i < points.length(); i++) {
                                    dailyPoints[i] = points.getInt(i);
                                }

                                // Redraws the visible week so its cells show the new points.
                                showWeek();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );
        // Volley delivers both callbacks on the main thread, so they can touch the views directly.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    private void refresh() {
        // refresh the week days
        showWeek();
    }

    private void updateNavButtons() {
        // Both arrows are shown first, then the one at a bound is hidden.
        prevWeekButton.setVisibility(View.VISIBLE);
        nextWeekButton.setVisibility(View.VISIBLE);
        if (weekIndex == weekDays.firstKey()) {
            prevWeekButton.setVisibility(View.INVISIBLE);
        } else if (weekIndex == weekDays.lastKey()) {
            nextWeekButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showWeek() {
        // A new adapter on each call makes every cell bind again, which replays the cell
        // animations.
        dayAdapter = new DayAdapter(buildDayItems(weekIndex), listener);
        dayRecycler.setAdapter(dayAdapter);
        updateNavButtons();
        animateWeekTitle();
    }

    private void animateWeekTitle() {
        // The title runs from the week's first to its last date; for days 26 to 30 the end counts
        // up from "26th - 26th" to "26th - 30th" followed by the short month name.
        Date firstDate = weekDays.get(weekIndex).get(0);
        Date lastDate = weekDays.get(weekIndex).get(weekDays.get(weekIndex).size() - 1);

        SimpleDateFormat startDayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat endDayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());

        final int startDay = Integer.valueOf(startDayFormat.format(firstDate));
        final int endDay = Integer.valueOf(endDayFormat.format(lastDate));

        ValueAnimator valueAnimator = new ValueAnimator();
        // Integer end values make the animator interpolate as integers, so each frame's value
        // parses back to a whole day number.
        valueAnimator.setObjectValues(startDay, endDay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The suffix is worked out again on each frame for the current end day.
                String animatedText = startDay + getOrdinalSuffix(startDay) + " - " + animation.getAnimatedValue().toString() + getOrdinalSuffix(Integer.valueOf(animation.getAnimatedValue().toString())) + " " + monthFormat.format(lastDate);
                weekText.setText(animatedText);
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    private void showCongratulations() {
        congratulationContainer.setVisibility(View.VISIBLE);

        // The confetti falls in container, the parent that onCreateView received, not inside this
        // fragment's own layout.
        CommonConfetti confettiAnimator = CommonConfetti.rainingConfetti(container, AppUtils.getThemeColors(getContext()));
        // The confetti manager is kept so the continue button can end it.
        confettiManager = confettiAnimator.infinite();
    }

    public static ActiveZoneFragment newInstance(String loginKey) {
        ActiveZoneFragment fragment = new ActiveZoneFragment();
        // Supply loginKey input as an argument.
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<DayAdapter.DayInfo> buildDayItems(int week) {
        // build the days for the week array
        ArrayList<DayAdapter.DayInfo> dayItems = new ArrayList<>();
        // Each date keeps the time of day from buildWeekMap, which affects the comparison below.
        ArrayList<Date> days = weekDays.get(week);
        for (Date day : days) {
            DayAdapter.DayInfo dayItem = new DayAdapter.DayInfo();
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            String dayName = dayNameFormat.format(day);
            dayItem.setDayName(dayName);
            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
            int dayOfMonth = Integer.parseInt(dayOfMonthFormat.format(day));
            // Day 15 reads index 14 of dailyPoints.
            dayItem.setPoints(dailyPoints[dayOfMonth - 1]);

            // Any logged entry for the date marks it opened, whether it is past, today or future.
            long views = viewTracker.countForDay(dateFormat.format(day));
            if (views > 0) {
                dayItem.setStatus(DayAdapter.DayInfo.OPENED);
            } else {
                // days already past that were not opened count as missed
                Date today = new Date();
                // Compares exact instants: dates at or after now are NOT_OPENED, and dates before
                // now are MISSED.
                int compare = today.compareTo(day);
                if (compare <= 0) {
                    dayItem.setStatus(DayAdapter.DayInfo.NOT_OPENED);
                } else {
                    dayItem.setStatus(DayAdapter.DayInfo.MISSED);
                }
            }
            dayItems.add(dayItem);
        }
        return dayItems;
    }

    /**
     * The host activity must implement this, as onAttach requires; DayViewHolder calls onDayClick
     * with the tapped day.
     */
    public interface ActiveZoneClickListener {
        public void onDayClick(DayAdapter.DayInfo dayInfo);
    }
}
