package app.pelnetia.earn;

/**
 * The custom views' attribute sets, declared in res/values/attrs.xml.
 */
public final class StyleableAttrs {
    public static final int[] buttonWithTopIcon = R.styleable.buttonWithTopIcon;
    public static final int[] quiz_answer = R.styleable.quiz_answer;
}
