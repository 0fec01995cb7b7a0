/*
 * Shows quiz answers as quiz_answer views built in code. Each view receives the total plus its
 * answer's text, selected, correct, incorrect and vote state. The caller owns the answers list and
 * the total: it updates them, calling setTotal as needed, then calls refreshAnswers to rebind
 * every row. Taps report the row position to the activity's AnswerListener. Unselected rows fade
 * in on each bind, staggered by position until the list is first scrolled.
 */
package app.pelnetia.earn.inc.helper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.QuizPlayActivity;
import app.pelnetia.earn.inc.layout.quiz_answer;
import app.pelnetia.earn.inc.model.QuizAnswer;

import java.util.ArrayList;

public class QuizAnswerAdapter extends RecyclerView.Adapter<QuizAnswerAdapter.AnswerViewHolder> {

    ArrayList<QuizAnswer> answers;

    private int total;

    private long animationDuration = 500;

    private boolean firstLoad = true;

    QuizPlayActivity.AnswerListener listener;

    public QuizAnswerAdapter(ArrayList<QuizAnswer> answers, QuizPlayActivity.AnswerListener listener, int total) {
        this.listener = listener;
        this.answers = answers;
        this.total = total;
    }

    /**
     * Only stores the value. Views see it on their next bind, for example after refreshAnswers.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public void refreshAnswers() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(QuizAnswerAdapter.AnswerViewHolder holder, final int position) {
        holder.answer = answers.get(position);
        // Set on every row before bind, so each recycled view gets the current total.
        holder.view.setTotal(total);
        holder.bind();
        // Reports the position captured at this bind, not the answer object.
        holder.view.setOnClickListener(view -> listener.onAnswerSelected(position));
        // Selected answers skip the fade, so they are rebound without being hidden first.
        if (!holder.answer.isSelected()) {
            animateItem(holder.view, position);
        }
    }

    @Override
    public QuizAnswerAdapter.AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        quiz_answer v = new quiz_answer(parent.getContext());
        // The view is built in code, so its layout params are set here: full parent width, with
        // height fitted to its content.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new QuizAnswerAdapter.AnswerViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                firstLoad = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }

    private void animateItem(View view, int position) {
        // Staggered fade-in on the first load; once the list was scrolled every item uses a short fixed delay
        if (!firstLoad) {
            position = -1;
        }

        boolean afterScroll = position == -1;
        position += 1;

        view.setAlpha(0.f);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f, 0.5f, 1.0f);
        // Sets alpha to 0 at once, so the row stays hidden during the start delay.
        ObjectAnimator.ofFloat(view, "alpha", 0.f).setDuration(0).start();
        // On first load, row 3 waits 4*500/3 = 666 ms. After any scroll, every row waits 250 ms.
        animator.setStartDelay(afterScroll ? animationDuration / 2 : (position * animationDuration) / 3);
        animator.setDuration(500);

        animatorSet.play(animator);
        animator.start();
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {

        quiz_answer view;
        QuizAnswer answer;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            view = (quiz_answer) itemView;
        }

        public void bind() {
            view.setText(answer.getText());
            view.setSelected(answer.isSelected());
            view.setCorrect(answer.isCorrect());
            view.setIncorrect(answer.isIncorrect());
            view.setVoted(answer.getVotes());
        }
    }
}
