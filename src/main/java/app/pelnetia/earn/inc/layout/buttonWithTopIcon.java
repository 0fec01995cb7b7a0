/*
 * Builds a button-like view with text, an optional icon and an optional top icon, all tinted with
 * one colour that also draws the border. The XML constructors read styleable attributes into
 * fields and then reach initViews through readAttributes. The code-only constructor calls
 * initViews with default field values. initViews inflates the layout, finds the child views and
 * applies the fields through the setters. The setters use those view references, so they work only
 * after initViews has run.
 */
package app.pelnetia.earn.inc.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;

public class buttonWithTopIcon extends RelativeLayout {
    /**
     * This colour is applied to the text, both icon backgrounds and the border stroke. It is 0
     * unless it is read from attributes or set.
     */
    int color;
    Drawable icon;
    String text;
    TextView textView;
    ImageView iconView, topIconView;
    Context context;
    LinearLayout btnLayout;
    /**
     * This is false for the code-only constructor, so the top icon starts hidden there. Attributes
     * default it to true.
     */
    boolean showTopIcon;

    public buttonWithTopIcon(Context context) {
        super(context);

        this.context = context;
        initViews();
    }

    void initViews() {
        RelativeLayout.inflate(context, R.layout.button_with_top_icon, this);
        textView = findViewById(R.id.text);
        iconView = findViewById(R.id.icon);
        topIconView = findViewById(R.id.topIcon);
        btnLayout = findViewById(R.id.btnLayout);

        // These setters need the view references found just above.
        setText(text);
        setColor(color);
        setIcon(icon);

        // Visibility changes here only when the flag is false.
        if (!showTopIcon) {
            topIconView.setVisibility(GONE);
        }

    }

    public int getColor() {
        return color;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public void setColor(int color) {
        this.color = color;
        textView.setTextColor(color);

        // On Lollipop and newer the view's own method sets the background tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setBackgroundTintList(ColorStateList.valueOf(color));
            topIconView.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            // Older platforms need the compat path for background tinting
            ViewCompat.setBackgroundTintList(iconView, ColorStateList.valueOf(color));
            ViewCompat.setBackgroundTintList(topIconView, ColorStateList.valueOf(color));
        }

        // mutate() gives this button its own drawable state, so changing the stroke does not alter
        // other views that use the same resource.
        LayerDrawable roundRectShape = (LayerDrawable) getResources().getDrawable(R.drawable.white_border_button_with_plus_icon).mutate();
        GradientDrawable gradientDrawable = ((GradientDrawable) roundRectShape.findDrawableByLayerId(R.id.background));
        // The stroke width is the buttonBorderWith dimension passed through AppUtils.dpToPx and
        // truncated to an int. Its colour is the button colour.
        gradientDrawable.setStroke((int) AppUtils.dpToPx(getResources().getDimension(R.dimen.buttonBorderWith), context), color);
        btnLayout.setBackground(roundRectShape);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;

        // A null icon sets the icon view to GONE, so it takes no layout space.
        if (this.icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    public void setShowTopIcon(boolean showTopIcon) {
        // This only stores the flag. initViews is the one place it is read.
        this.showTopIcon = showTopIcon;
    }

    public void setText(String text) {
        this.text = text;

        textView.setText(this.text);
    }

    public buttonWithTopIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // readAttributes ends by calling initViews, so the views exist once any XML constructor
        // returns.
        readAttributes(attrs);
    }

    public buttonWithTopIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        readAttributes(attrs);
    }

    public buttonWithTopIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
        readAttributes(attrs);
    }

    /**
     * Reads the R.styleable.buttonWithTopIcon attributes: colour (default colorPrimary), icon,
     * showTopIcon (default true) and text. The array is recycled even if a read throws.
     */
    void readAttributes(AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.buttonWithTopIcon);

        try {
            text = array.getString(R.styleable.buttonWithTopIcon_buttonText);
            // Falls back to colorPrimary when the attribute is absent.
            color = array.getColor(R.styleable.buttonWithTopIcon_buttonColor, context.getResources().getColor(R.color.colorPrimary));
            icon = array.getDrawable(R.styleable.buttonWithTopIcon_buttonIcon);
            // The top icon is shown by default when the view is declared in XML.
            showTopIcon = array.getBoolean(R.styleable.buttonWithTopIcon_buttonShowTopIcon, true);
        } finally {
            array.recycle();
        }

        initViews();
    }
}
