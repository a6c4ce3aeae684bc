package de.welnenor.android.agenda.Spans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Replacement span that draws a rounded outline around the text in the same colour as the text.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private int CORNER_RADIUS = 12;
    private int backgroundColor = Color.rgb(91, 169, 255);
    private int textColor = 0;

    public RoundedBackgroundSpan(Context ctx) {
        this.backgroundColor = Color.rgb(91, 169, 255);
        this.textColor = Color.rgb(91, 169, 255);
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    /**
     * Draws a rounded outline around the text, then the text itself.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // The width is measured again with the paint passed to draw() and kept as a float, while
        // getSize() reports a rounded value.
        final RectF rect = new RectF(x, top, (x + this.measureText(paint, text, start, end)), bottom);

        paint.setColor(this.backgroundColor);
        // The shared text paint is switched to STROKE here for the outline; its previous style is
        // put back before drawText below, so the text is drawn with that style and textColor.
        final Paint.Style oldStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);

        paint.setColor(this.textColor);
        paint.setStyle(oldStyle);
        canvas.drawText(text, start, end, x, y, paint);

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Rounded to the nearest pixel: for example, a measured 40.6 px reserves 41 px.
        return Math.round(paint.measureText(text, start, end));
    }
}
