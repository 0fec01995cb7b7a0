/*
 * Shows one quiz answer as a card with a progress bar behind its text that reflects the answer's
 * share of votes. The XML constructors read attributes into fields, and initViews then inflates
 * the layout and replays those fields through the setters. The code-only constructor replays
 * defaults. Each style setter rebuilds the bar from a mutated copy of progress_bar_quiz_answer.
 * setSelected sets the neutral look and whether the vote count is visible, and setCorrect or
 * setIncorrect then override it with success or error colours. setVoted moves and animates the bar
 * only while the answer is selected.
 */
package app.pelnetia.earn.inc.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;

import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;

public class quiz_answer extends MaterialCardView {
    /**
     * total becomes the bar's maximum and voted its progress. For example, total 20 and voted 5
     * fill a quarter of the bar.
     */
    int total, voted;
    String text;
    /**
     * selected backs the overridden isSelected and setSelected instead of View's own selection
     * state.
     */
    boolean selected, correct;
    private boolean incorrect;
    TextView textView, countView;
    ProgressBar progressBar;

    Context context;

    public quiz_answer(Context context) {
        super(context);
        this.context = context;

        initViews();
    }

    void initViews() {
        FrameLayout.inflate(context, R.layout.layout_quiz_answer_selected, this);
        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.text);
        countView = findViewById(R.id.count);

        // Order matters. setSelected resets the bar and text colours, so setCorrect and
        // setIncorrect must follow it to win. setTotal must come before setVoted so the maximum is
        // in place, since ProgressBar clamps progress to its max: with max 0, a progress of 5
        // becomes 0.
        setText(text);
        setSelected(selected);
        setCorrect(correct);
        setIncorrect(incorrect);
        setTotal(total);
        setVoted(voted);
    }

    public String getText() {
        return text;
    }

    public int getTotal() {
        return total;
    }

    public int getVoted() {
        return voted;
    }

    /**
     * Returns this class's own field, which setSelected keeps in step.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;

        // false does nothing and keeps whatever styling setSelected left.
        if (this.correct) {
            // A mutated copy keeps these colour changes from reaching other views that use the
            // same drawable.
            LayerDrawable roundRectShape = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
            GradientDrawable gradientDrawable = ((GradientDrawable) roundRectShape.findDrawableByLayerId(android.R.id.background));
            // The background fill and border both use colorSuccessLight. The progress layer is
            // tinted colorSuccess with SRC_IN, which keeps the layer's shape and replaces its
            // colour.
            gradientDrawable.setColor(getResources().getColor(R.color.colorSuccessLight));
            gradientDrawable.setStroke((int) AppUtils.dpToPx(getResources().getDimension(R.dimen.dp1), context),
                    getResources().getColor(R.color.colorSuccessLight));
            Drawable progress = roundRectShape.findDrawableByLayerId(android.R.id.progress);
            progress.setColorFilter(getResources().getColor(R.color.colorSuccess), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(roundRectShape);

            // Text and count turn white for contrast with the coloured bar.
            textView.setTextColor(getResources().getColor(R.color.colorWhite));
            countView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public void setIncorrect(boolean incorrect) {
        this.incorrect = incorrect;

        // In initViews this runs after setCorrect, so when both flags are true the error colours
        // show.
        if (this.incorrect) {
            LayerDrawable roundRectShape = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
            GradientDrawable gradientDrawable = ((GradientDrawable) roundRectShape.findDrawableByLayerId(android.R.id.background));
            // Uses colorHeart for the fill and border and colorError for the progress layer.
            gradientDrawable.setColor(getResources().getColor(R.color.colorHeart));
            gradientDrawable.setStroke((int) AppUtils.dpToPx(getResources().getDimension(R.dimen.dp1), context),
                    getResources().getColor(R.color.colorHeart));
            Drawable progress = roundRectShape.findDrawableByLayerId(android.R.id.progress);
            progress.setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(roundRectShape);

            textView.setTextColor(getResources().getColor(R.color.colorWhite));
            countView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        // A fresh drawable is built on every call, so calling this after setCorrect or
        // setIncorrect removes their styling.
        LayerDrawable roundRectShape = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
        GradientDrawable gradientDrawable = ((GradientDrawable) roundRectShape.findDrawableByLayerId(android.R.id.background));
        Drawable progress = roundRectShape.findDrawableByLayerId(android.R.id.progress);

        // Unselected hides the count, centres the text and draws a GradientPrimaryDark border.
        // Selected shows the count, aligns the text to the start and uses a muted border.
        if (!this.selected) {
            countView.setVisibility(GONE);
            textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            gradientDrawable.setColor(getResources().getColor(R.color.colorWhite));
            gradientDrawable.setStroke((int) AppUtils.dpToPx(getResources().getDimension(R.dimen.dp1), context),
                    getResources().getColor(R.color.GradientPrimaryDark));
            progress.setColorFilter(getResources().getColor(R.color.colorMutedSemiLight), PorterDuff.Mode.SRC_IN);
        } else {
            gradientDrawable.setColor(getResources().getColor(R.color.colorWhite));
            gradientDrawable.setStroke((int) AppUtils.dpToPx(getResources().getDimension(R.dimen.dp1), context),
                    getResources().getColor(R.color.colorMutedSemiLight));
            progress.setColorFilter(getResources().getColor(R.color.colorMutedSemiLight), PorterDuff.Mode.SRC_IN);
            textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
            countView.setVisibility(VISIBLE);
        }

        progressBar.setProgressDrawable(roundRectShape);
        // Both branches reset the text colours to colorMutedDark, including any white set by
        // setCorrect or setIncorrect.
        textView.setTextColor(getResources().getColor(R.color.colorMutedDark));
        countView.setTextColor(getResources().getColor(R.color.colorMutedDark));
    }

    public void setText(String text) {
        this.text = text;

        // A null or empty value keeps the text already shown. Otherwise the text is rendered as
        // HTML through AppUtils.formatHtml.
        if (!TextUtils.isEmpty(this.text)) {
            textView.setText(AppUtils.formatHtml(text));
        }
    }

    public void setTotal(int total) {
        this.total = total;

        // Only the maximum is set here. Progress comes from setVoted.
        progressBar.setMax(this.total);
    }

    public void setVoted(int voted) {
        this.voted = voted;

        // The count text is updated even when not selected, but then the bar does not move.
        countView.setText(String.valueOf(this.voted));

        // The bar is first set to the final value, then animated from 0 to voted over 300 ms with
        // a locale-formatted count. For example, 1500 ends as "1,500" in an English locale.
        if (selected) {
            progressBar.setProgress(this.voted);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, voted);
            valueAnimator.addUpdateListener(animation -> {
                countView.setText(NumberFormat.getInstance().format((int) animation.getAnimatedValue()));
                progressBar.setProgress((int) animation.getAnimatedValue());
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    /**
     * Reads the R.styleable.quiz_answer attributes: correct, incorrect, selected, text, total and
     * voted. All flags default to false and all counts to 0.
     */
    void readAttributes(AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.quiz_answer);

        try {
            // text is null when the attribute is absent, and setText then leaves the view empty.
            text = array.getString(R.styleable.quiz_answer_answerText);
            selected = array.getBoolean(R.styleable.quiz_answer_answerSelected, false);
            correct = array.getBoolean(R.styleable.quiz_answer_answerCorrect, false);
            incorrect = array.getBoolean(R.styleable.quiz_answer_answerIncorrect, false);
            total = array.getInteger(R.styleable.quiz_answer_answerTotal, 0);
            voted = array.getInteger(R.styleable.quiz_answer_answerVoted, 0);
        } finally {
            array.recycle();
        }

        // Calling initViews here means both XML constructors finish with the views built and
        // styled.
        initViews();
    }

    public quiz_answer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // context must be set first, because readAttributes calls obtainStyledAttributes on it.
        readAttributes(attrs);
    }

    public quiz_answer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }
}
