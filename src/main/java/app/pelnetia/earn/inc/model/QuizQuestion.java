/*
 * Holds one question: its id, title, fact text, the list of QuizAnswer options, the id of the
 * correct option and a vote total. getAnswers returns the stored list itself, so changes made
 * through that list show up in this question.
 */
package app.pelnetia.earn.inc.model;

import java.util.ArrayList;

public class QuizQuestion {
  private ArrayList<QuizAnswer> answers;
  private int correctAnswerId;
  private String fact;
  private int questionId;
  private int score;
  private String title;
  private int totalVotes;

  public ArrayList<QuizAnswer> getAnswers() {
    return answers;
  }

  /**
   * To find the right option, compare this id against each answer's getAnswerId().
   */
  public int getCorrectAnswerId() {
    return correctAnswerId;
  }

  public String getFact() {
    return fact;
  }

  public int getQuestionId() {
    return questionId;
  }

  public String getTitle() {
    return title;
  }

  public int getTotalVotes() {
    return totalVotes;
  }
}
