/*
 * Describes a wallet card: title, subtitle, a balance string, a background colour string and a
 * list of buttons. Each button is a nested Button with its own action, colours, text and type.
 * Both the card and Button have setters for every field, so a caller can build a full card in
 * code. getButtons and setButtons pass the list reference itself, so a list handed in this way
 * stays shared with the caller.
 */
package app.pelnetia.earn.inc.model;

import java.util.ArrayList;

public class WalletCard {
  private String backgroundColor;
  /**
   * The balance is kept as text, so any number formatting is done by whoever sets it.
   */
  private String balance;
  /**
   * Null on a new card until setButtons is called, so getButtons can return null.
   */
  private ArrayList<Button> buttons;
  private String subtitle;
  private String title;

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public String getBalance() {
    return balance;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setBackgroundColor(String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setBalance(String balance) {
    this.balance = balance;
  }

  public ArrayList<Button> getButtons() {
    return buttons;
  }

  public String getSubtitle() {
    return subtitle;
  }

    /**
     * Stores the given list without copying it. Later changes the caller makes to that list change
     * this card.
     */
    public void setButtons(ArrayList<Button> buttons) {
        this.buttons = buttons;
    }

    /**
     * A static nested class, so a button can be created without an enclosing card, as in new
     * WalletCard.Button().
     */
    public static class Button{
    String action;
    String backgroundColor;
    /**
     * color and backgroundColor are stored exactly as given, with no parsing or format check.
     */
    String color;
    String text;
    String type;

    public String getAction() {
      return action;
    }

    public String getBackgroundColor() {
      return backgroundColor;
    }

    public String getColor() {
      return color;
    }

    public String getText() {
      return text;
    }

    public String getType() {
      return type;
    }

        public void setAction(String action) {
            this.action = action;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public  void setColor(String color) {
            this.color = color;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
