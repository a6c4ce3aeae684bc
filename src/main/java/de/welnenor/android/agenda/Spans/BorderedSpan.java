/*
 * Draws a text run as a replacement span: a filled green box, a red outline, and then the text in
 * black on top. getSize measures the run and stores its width in mWidth, and draw reuses that
 * stored width for both rectangles. So draw depends on getSize having run for the same text first.
 */
package de.welnenor.android.agenda.Spans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class BorderedSpan extends ReplacementSpan {
    final Paint mPaintBorder;
    final Paint mPaintBackground;
    int mWidth;
    int mTextColor;

    public BorderedSpan(Context ctx) {
        mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);

        mPaintBackground = new Paint();
        mPaintBackground.setStyle(Paint.Style.FILL);
        mPaintBackground.setAntiAlias(true);

        mPaintBorder.setColor(Color.RED);
        mPaintBackground.setColor(Color.GREEN);
        mTextColor = Color.BLACK;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        canvas.drawRect(x, top, x + mWidth, bottom, mPaintBackground);
        canvas.drawRect(x, top, x + mWidth, bottom, mPaintBorder);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // The width is truncated to an int, e.g. 37.8 px becomes 37, and that same value sizes the
        // boxes drawn later.
        mWidth = (int) paint.measureText(text, start, end);
        return mWidth;
    }


}
