/*
 * Wraps a string with a check flag. The flag starts true on construction and is the only part that
 * can change afterwards.
 */
package app.pelnetia.earn.inc.model;

public class Text {
    String text;
    boolean check;

    public Text(String text) {
        this.text = text;
        check = true;
    }

    public String getText() {
        return text;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
