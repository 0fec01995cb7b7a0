/*
 * Bundles an icon Drawable, a text string and an int colour for one pill. Only the colour can
 * change after construction. The no-argument constructor leaves the icon and text null and the
 * colour zero.
 */
package app.pelnetia.earn.inc.model;

import android.graphics.drawable.Drawable;

public class Pill {
    Drawable icon;
    String text;
    int color;

    public int getColor() {
        return color;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public Pill(Drawable icon, String text, int color) {
        this.icon = icon;
        this.text = text;
        this.color = color;
    }

    public Pill(){

    }

    public void setColor(int color) {
        this.color = color;
    }
}
