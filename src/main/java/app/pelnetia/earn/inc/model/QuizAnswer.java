/*
 * Represents one answer option: its id, text and vote count, plus three flags (selected, correct
 * and incorrect). Callers set each flag on its own, and nothing here stops correct and incorrect
 * from being true together.
 */
package app.pelnetia.earn.inc.model;

public class QuizAnswer {
  private int answerId;
  private boolean correct;
  private boolean incorrect;
  private String text;
  private int votes;
  private boolean selected;

  public int getAnswerId() {
    return answerId;
  }

  /**
   * Set independently of setCorrect, so a caller that marks one usually has to clear the other
   * itself.
   */
  public void setIncorrect(boolean incorrect) {
    this.incorrect = incorrect;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isCorrect() {
    return correct;
  }

  public boolean isIncorrect() {
    return incorrect;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setCorrect(boolean correct) {
    this.correct = correct;
  }

  public String getText() {
    return text;
  }

  public int getVotes() {
    return votes;
  }

  /**
   * Replaces the count outright, with no range check.
   */
  public void setVotes(int votes) {
    this.votes = votes;
  }
}
