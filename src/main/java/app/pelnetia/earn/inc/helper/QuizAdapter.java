/*
 * Shows a list of quiz cards in a RecyclerView, each with a title, fee, animated prize, live
 * status, thumbnail and a countdown to the quiz's expiry. The adapter inflates one card layout per
 * holder. On every bind it hands the quiz at that position to the holder, wires the two buttons to
 * the shared QuizClickListener and replays a scale-in animation. QuizViewHolder.bind fills the
 * views and calls startCountdown, which keeps one CountDownTimer per holder and hides the card
 * when the timer runs out. Whether the user has joined the quiz decides the card's border color
 * and whether the participate button shows.
 */
package app.pelnetia.earn.inc.helper;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.gamezone.QuizFragment.QuizClickListener;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.model.Quiz;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.concurrent.TimeUnit;

/**
 * The quiz list is held by reference, not copied, so the row count always follows the caller's
 * list.
 */
public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.QuizViewHolder> {

    ArrayList<Quiz> quizzes;
    QuizClickListener listener;

    public QuizAdapter(ArrayList<Quiz> quizzes, QuizClickListener listener) {
        this.quizzes = quizzes;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull QuizViewHolder holder, int position) {
        holder.quiz = quizzes.get(position);
        holder.bind();
        // The lambdas read holder.quiz when clicked, not when bound, so a reused holder reports
        // whichever quiz it was last bound to. Play clicks also pass the card view along with the
        // quiz.
        holder.participateButton.setOnClickListener(v -> {
            listener.onQuizPlayClick(holder.quiz, holder.rootView);
        });
        holder.rankingButton.setOnClickListener(v -> {
            listener.onQuizClick(holder.quiz);
        });
        // Runs on every bind, so a row scrolled back into view scales in again.
        startEntryAnimation(holder.rootView);
    }

    @NonNull
    @Override
    public QuizViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_list_item, parent, false);
        return new QuizViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return quizzes.size();
    }

    private void startEntryAnimation(View view) {
        // Grows width and height from 0 to full size around the view's center (0.5 of its own size
        // on each axis) over 500 ms.
        ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(500);
        view.startAnimation(scale);
    }

    public class QuizViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView thumbnail;
        TextView title;
        TextView entreeFee;
        TextView prize;
        TextView liveText;
        LinearLayout quizCardLayout;
        Quiz quiz;
        /**
         * Kept on the holder so that a later bind can cancel the timer of the quiz it showed
         * before.
         */
        CountDownTimer downTimer;
        MaterialCardView participateButton;
        buttonWithTopIcon rankingButton;

        TextView timeLeftFirstUnit;
        TextView timeLeftSecondUnit;
        TextView timeLeftFirstLabel;
        TextView timeLeftSecondLabel;
        TextView timeLeftSeparator;

        String dayUnitText;
        String hourUnitText;
        String minuteUnitText;
        String secondUnitText;
        String colonSeparator;

        /**
         * Looks up the child views once per holder. The unit labels are fixed English strings
         * rather than resources.
         */
        public QuizViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            thumbnail = this.rootView.findViewById(R.id.thumbnail);
            title = this.rootView.findViewById(R.id.title);
            entreeFee = this.rootView.findViewById(R.id.entreeFee);
            prize = this.rootView.findViewById(R.id.prize);
            liveText = this.rootView.findViewById(R.id.liveText);
            quizCardLayout = this.rootView.findViewById(R.id.quiz_card_layout);
            participateButton = this.rootView.findViewById(R.id.participateBtn);
            rankingButton = this.rootView.findViewById(R.id.rankingBtn);
            colonSeparator = ":";
            dayUnitText = "Day";
            hourUnitText = "Hour";
            minuteUnitText = "Minute";
            secondUnitText = "Second";
            timeLeftFirstUnit = this.rootView.findViewById(R.id.timeLeftFirstUnit);
            timeLeftSecondUnit = this.rootView.findViewById(R.id.timeLeftSecondUnit);
            timeLeftFirstLabel = this.rootView.findViewById(R.id.timeLeftFirstLabel);
            timeLeftSecondLabel = this.rootView.findViewById(R.id.timeLeftSecondLabel);
            timeLeftSeparator = this.rootView.findViewById(R.id.timeLeftSeparator);
        }

        private void startCountdown(){
            // Expiry is compared in epoch seconds. For example, an expiry 90 s ahead gives a 90000
            // ms timer that ticks each second.
            long timeDueInSec = (quiz.getExpiry() - System.currentTimeMillis()/1000);
            // A rebound holder stops the timer of its earlier quiz, and shows the card again.
            if (downTimer != null) downTimer.cancel();
            rootView.setVisibility(View.VISIBLE);
            downTimer = new CountDownTimer(timeDueInSec*1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into units. For example, 90061000 ms is 90061 s,
                    // which gives 1 s, 1501 % 60 = 1 min, 25 % 24 = 1 h and 1 day.
                    int seconds = (int) (millisUntilFinished / 1000) % 60 ;
                    int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
                    int hours   = (int) ((millisUntilFinished / (1000*60*60)) % 24);
                    int days = (int) TimeUnit.DAYS.convert(millisUntilFinished, TimeUnit.MILLISECONDS);

                    // Only the largest nonzero unit and the one below it show. Days use a comma,
                    // giving "1 Day , 1 Hour", while the hour and minute ranges use the colon.
                    if(days > 0){
                        timeLeftFirstUnit.setText(""+days);
                        timeLeftFirstLabel.setText(dayUnitText);
                        timeLeftSecondUnit.setText(""+hours);
                        timeLeftSecondLabel.setText(hourUnitText);
                        timeLeftSeparator.setText(",");
                    } else if(hours > 0){
                        timeLeftFirstLabel.setText(hourUnitText);
                        timeLeftFirstUnit.setText(""+hours);
                        timeLeftSecondUnit.setText(""+minutes);
                        timeLeftSecondLabel.setText(minuteUnitText);
                        timeLeftSeparator.setText(colonSeparator);
                    } else if(minutes > 0){
                        timeLeftFirstLabel.setText(minuteUnitText);
                        timeLeftFirstUnit.setText(""+minutes);
                        timeLeftSecondUnit.setText(""+seconds);
                        timeLeftSecondLabel.setText(secondUnitText);
                        timeLeftSeparator.setText(colonSeparator);
                    }else{
                        timeLeftFirstLabel.setText(secondUnitText);
                        timeLeftFirstUnit.setText(""+seconds);
                        timeLeftSecondUnit.setText("");
                        timeLeftSecondLabel.setText("");
                        timeLeftSeparator.setText("");
                    }
                }

                // The card stays hidden until a later bind makes it visible again.
                public void onFinish() {
                    rootView.setVisibility(View.GONE);
                }
            }.start();
        }

        public void bind(){

            title.setText(quiz.getTitle());

            entreeFee.setText(""+quiz.getFee());

            // mutate() gives this card its own drawable state, so setting the stroke doesn't
            // change the background of other cards loaded from the same resource.
            LayerDrawable background = (LayerDrawable) quizCardLayout.getContext()
                    .getResources().getDrawable(R.drawable.quiz_card_background).mutate();
            GradientDrawable rectShape = (GradientDrawable) background.findDrawableByLayerId(R.id.background);

            // A positive participate id marks a quiz the user has joined: the participate button
            // is hidden, and the prize text and border turn orange. Otherwise the button shows and
            // the border uses the primary color.
            if(!TextUtils.isEmpty(String.valueOf(quiz.getParticipateId())) && quiz.getParticipateId() > 0) {
                participateButton.setVisibility(View.GONE);
                prize.setTextColor(prize.getContext().getResources().getColor(R.color.colorOrange));
                rectShape.setStroke((int) AppUtils.dpToPx(
                        quizCardLayout.getContext().getResources().getDimension(R.dimen.buttonBorderWith),
                        quizCardLayout.getContext()),
                        quizCardLayout.getResources().getColor(R.color.colorOrange));
            }
            else {
                prize.setTextColor(prize.getContext().getResources().getColor(R.color.GradientPrimaryDark));
                participateButton.setVisibility(View.VISIBLE);
                rectShape.setStroke((int) AppUtils.dpToPx(
                        quizCardLayout.getContext().getResources().getDimension(R.dimen.buttonBorderWith),
                        quizCardLayout.getContext()),
                        quizCardLayout.getResources().getColor(R.color.colorPrimary));
            }

            quizCardLayout.setBackground(background);

            // Payout type 1 is shown as currency with no icon; any other type gets the coin icon
            // at the start.
            if(quiz.getPayoutType() != 1) prize.setCompoundDrawablesRelativeWithIntrinsicBounds(prize.getContext().getResources().getDrawable(R.drawable.ic_coins),null,null,null);
            else prize.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

            // Counts the prize text up from 0 to the payout over one second, and the listener
            // formats each frame.
            ValueAnimator animator = ValueAnimator.ofInt(0, quiz.getPayout());
            animator.addUpdateListener(valueAnimator -> {
                if(quiz.getPayoutType() == 1) {
                    // Type 1 uses the default locale's currency format with INR as the currency
                    // and no fraction digits. Other types use plain grouped numbers, so 1500 shows
                    // as 1,500 in an English locale.
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setMaximumFractionDigits(0);
                    format.setCurrency(Currency.getInstance("INR"));
                    prize.setText(format.format(valueAnimator.getAnimatedValue()));
                } else prize.setText(NumberFormat.getInstance().format(animator.getAnimatedValue()));
            });
            animator.setDuration(1000);
            animator.start();

            startCountdown();

            // The placeholder is set first so a recycled card doesn't keep the last quiz's image
            // while the new one loads, or if loading fails.
            thumbnail.setImageResource(R.drawable.bg);
            if(!TextUtils.isEmpty(quiz.getThumbnail())){
                RequestManager.getInstance(rootView.getContext()).getImageLoader()
                        .get(quiz.getThumbnail(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        thumbnail.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }

            // Live quizzes show the participant count when it is positive and the plain live
            // prompt otherwise. Quizzes that aren't live clear the text.
            if(quiz.isLive()){
                if(quiz.getParticipant() > 0){
                    liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_player_playing, quiz.getParticipant()));
                } else liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_live));
            } else liveText.setText("");
        }
    }
}
