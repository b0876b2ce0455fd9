package app.ui;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that allows for you to specify a typeface to style text with.
 * @see android.text.style.TypefaceSpan
 */
@SuppressLint("ParcelCreator")
public class StyledTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final float textSize;

    /**
     * Constructor that takes in the family and typeface.
     *
     *
     * @param family the family this span was created with
     * @param typeface the new typeface to use in place of the span typeface
     */
    public StyledTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
        // A size of 0 means the paint keeps its current text size, because applyStyle only applies
        // sizes above 0.
        this.textSize = 0f;
    }

    /**
     * Constructor that takes in the family and typeface.
     *
     *
     * @param family the family this span was created with
     * @param typeface the new typeface to use in place of the span typeface
     * @param textSize the new text size to use in place of the span text size
     */
    public StyledTypefaceSpan(String family, Typeface typeface, float textSize) {
        super(family);
        this.typeface = typeface;
        this.textSize = textSize;
    }

    /**
     * Apply a given typeface to the paint incorporating same synthetics, in keeping with the
     * behavior of the static method in TypefaceSpan.
     */
    private static void applyStyle(Paint paint, Typeface tf, float textSize) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        oldStyle = old == null ? 0 : old.getStyle();

        // Style bits the old typeface had and the new one lacks are faked. For example, old
        // BOLD_ITALIC (3) and new NORMAL (0) give 3, so both fake bold and skew are applied.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A skew of -0.25 imitates italic when the typeface has no italic style of its own.
            paint.setTextSkewX(-0.25f);
        }

        // Zero or negative sizes leave the paint's size untouched.
        if (textSize > 0f) {
            paint.setTextSize(textSize);
        }
        paint.setTypeface(tf);
    }

    /**
     * Drawing and measuring use the same styling, so the measured width matches the drawn text.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface, textSize);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, typeface, textSize);
    }
}
