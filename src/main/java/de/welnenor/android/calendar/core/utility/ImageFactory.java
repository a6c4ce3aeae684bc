/*
 * Draws small bitmaps for widget rendering, namely list item backgrounds, dots, rectangles and
 * outlined circles, and caches each one in a single shared map. Each drawing method builds a
 * string key from the parameters that affect the drawing and returns the cached bitmap when that
 * key is present. Otherwise it draws a new bitmap, stores it and returns it. The factory is
 * created lazily by getInstance, so all callers share the same cache, and nothing in this class
 * removes entries from it.
 */
package de.welnenor.android.calendar.core.utility;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.SettingsManager;

import java.util.HashMap;

public class ImageFactory {

    /**
     * These are key fragments: createBitmap picks DOT for filled circles and DOT_OUTLINED for
     * outlined ones, and getRectangleImage uses DOT as a separator.
     */
    static String DOT = "dot";
    static String DOT_OUTLINED = "dot_outlined";
    private static ImageFactory instance;

    /**
     * Shared cache of drawn bitmaps; the prefixes "key-", "rec" and "key_" keep the keys of
     * different methods apart.
     */
    HashMap<String, Bitmap> images = new HashMap<>();

    private ImageFactory() {
    }

    public static ImageFactory getInstance() {
        if (instance == null) {
            instance = new ImageFactory();
        }
        return instance;
    }

    /**
     * Height is the larger of 50 and the widget's list item height setting; for example, a setting
     * of 40 gives 50 and a setting of 72 gives 72. Width is the widget's minimum width in portrait
     * and its maximum width otherwise, converted from dp to pixels. A width of 0, as when the
     * option is absent from the Bundle, returns null and caches nothing.
     */
    public Bitmap getListItemBackgroundWithRoundCorners(Context context, int appWidgetId, int color) {
        int height = 50;
        if (SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).getListitemHeight() >= height) {
            height = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).getListitemHeight();
        }
        final int radius = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).getListitemBorderRadius();
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        final int width;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            width = Utility.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        }
        else{
            width = Utility.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
        }
        // Width is part of the key, so a change of the widget's reported width draws a new bitmap.
        String key = String.valueOf(appWidgetId) + " " + String.valueOf(height)
                + String.valueOf(radius) + color + " " + width;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }

        final Bitmap bmp;
        if (width != 0) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            return null;
        }
        Canvas canvas = new Canvas(bmp);
        RectF rect = new RectF(0, 0, width, height);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(10);
        // The rounded rectangle covers the whole bitmap, so only its corners stay transparent.
        canvas.drawRoundRect(rect, radius, radius, paint);

        images.put(key, bmp);
        return bmp;
    }

    public Bitmap getDotImage(Context context, int size, int color, boolean linebreak) {
        return getDotImage(context, size, color, linebreak, true);
    }

    public Bitmap getDotImage(Context context, int size, int color, boolean linebreak, boolean filled) {
        // filled draws a solid dot, otherwise only the outline of the dot is drawn
        String key = "key-" + size + "-" + DOT + "-" + color + "-" + linebreak + "-" + filled;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }

        // Text size is the dot size in pixels, scaled by 0.98 and truncated to an int.
        float textSize = (int) (Utility.convertDpToPixel(size, context) * 0.98);

        Rect bounds = new Rect();

        // First the Paint is created to be able to measure the size
        Paint p1 = new Paint();
        p1.setColor(color);
        p1.setAntiAlias(true);
        p1.setStrokeWidth(1.8f);
        p1.setTextSize(textSize);

        //Setting width/height
        String textToMeasure = "2 h 26 min";
        // Only the measured height of this sample text is used.
        p1.getTextBounds(textToMeasure, 0, textToMeasure.length(), bounds);
        float mfloat = bounds.height() + size - 2;
        mfloat = mfloat * 0.8f;
        // For example, a text height of 20 px and a size of 14 give round((20 + 14 - 2) * 0.8) =
        // round(25.6) = 26.
        int s = Math.round(mfloat);
        // The rectangle spans 1 to s, so with s = 26 the bitmap is 27 by 27, or 27 by 2 when
        // linebreak collapses the height.
        bounds = new Rect(1, 1, s, linebreak ? 1 : s);
        int width = bounds.width() + 2;
        int height = bounds.height() + 2;
        if (width <= 0 || width <= 0) {
            return null;
        }
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // setting the exact values needed
        Canvas canvas = new Canvas(image);
        Paint paintBorder = new Paint();
        float radius = image.getWidth() / 2;
        if (filled) {
            paintBorder.setStyle(Paint.Style.FILL);
        } else {
            paintBorder.setStyle(Paint.Style.STROKE);
            float stroke_width = Math.round(context.getResources().getDimension(R.dimen.month_calendar_today_date_stroke_width));
            paintBorder.setStrokeWidth(stroke_width);
            // A stroke is centred on the circle's path, so shrinking the radius by half the stroke
            // width keeps the outline inside the bitmap.
            radius -= Math.round(stroke_width / 2);
        }
        paintBorder.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0); // clear the image
        paintBorder.setColor(color);
        // The centre coordinates use integer division, so an odd width puts the centre half a
        // pixel left of the true middle.
        canvas.drawCircle(image.getWidth() / 2, image.getHeight() / 2, radius, paintBorder); // draw the circle for the view

        canvas.drawBitmap(image, bounds, bounds, paintBorder);

        images.put(key, image);
        return image;
    }

    /**
     * A radius of 0 gives square corners.
     */
    public Bitmap getRectangleImage(Context context, int size, int color, boolean linebreak) {
        return getRectangleImage(context, size, color, 0, linebreak);
    }

    public Bitmap getRectangleImage(Context context, int size, int color, int radius, boolean linebreak) {
        String key = "rec" + size + DOT + radius + DOT + color + linebreak;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }

        float textSize = (int) (Utility.convertDpToPixel(size, context) * 0.98);

        Rect bounds = new Rect();

        // First, the Paint is created to be able to measure the size
        Paint p1 = new Paint();
        p1.setColor(color);
        p1.setAntiAlias(true);
        p1.setStrokeWidth(1.8f);
        p1.setTextSize(textSize);

        //Setting width/height
        String textToMeasure = "2 h 26 min";
        p1.getTextBounds(textToMeasure, 0, textToMeasure.length(), bounds);
        float mfloat = bounds.height() + size - 2;
        mfloat = mfloat * 0.8f;
        int s = Math.round(mfloat);

        bounds = new Rect(1, 1, s, linebreak ? 1 : s);
        int width = bounds.width() + 2;
        int height = bounds.height() + 2;
        if (width <= 0 || width <= 0) {
            return null;
        }
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // setting the exact values needed
        Canvas canvas = new Canvas(image);
        Paint paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.FILL);
        paintBorder.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0); // clear the image
        paintBorder.setColor(color);
        // Fills the whole bitmap; with linebreak the result is a bar two pixels high.
        canvas.drawRoundRect(0, 0, image.getWidth(), image.getHeight(), radius, radius, paintBorder);
        canvas.drawBitmap(image, bounds, bounds, paintBorder);

        key = "rec" + size + DOT + radius + DOT + color + linebreak;
        images.put(key, image);
        return image;
    }

    public Bitmap getDotImage(Context context, int size, int color) {
        return getDotImage(context, size, color, false);
    }

    /**
     * size is in pixels here and is used as given, with a stroke of 2 dp.
     */
    public Bitmap getOutlinedDotImage(Context context, int size, int strokeColor) {
        return createBitmap(context, size, strokeColor, false, false);
    }

    /**
     * With no size, the circle uses 50 dp converted to pixels; the cache key still records the
     * size as null, so this bitmap is kept apart from one made with an explicit size.
     */
    public Bitmap getOutlinedDotImage(Context context, int strokeColor) {
        return createBitmap(context, null, strokeColor, false, false);
    }

    /**
     * The bitmap side is size plus three stroke widths; for example, size 100 and stroke 4 give
     * 104 + 8 = 112. The circle's radius is then (112 - 8) / 2 = 52, and the stroke centred on it
     * reaches 54 from the centre at 56, inside the edge. With linebreak the whole bitmap is filled
     * with color instead of drawing a circle.
     */
    private Bitmap createBitmap(Context context, Integer size, int color, boolean linebreak, boolean filled) {
        String key = "key_" + (filled ? DOT : DOT_OUTLINED) + "-" + size + "-" + color + "-" + linebreak;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }

        if (size == null) {
            size = Utility.dpToPx(context, 50);
        }

        int strokeWidth = Math.round(Utility.dpToPx(context, 2.0f));
        Rect bounds = new Rect(0, 0, size + strokeWidth, size + strokeWidth);
        int width = bounds.width() + (strokeWidth * 2);
        int height = bounds.height() + (strokeWidth * 2);
        if (width <= 0 || width <= 0) {
            return null;
        }
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint p1 = new Paint();
        p1.setColor(color);
        p1.setAntiAlias(true);
        if (filled) {
            p1.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            p1.setStyle(Paint.Style.STROKE);
        }
        p1.setStrokeWidth(strokeWidth);
        if (linebreak) {
            canvas.drawColor(color);
        } else {
            canvas.drawCircle(image.getWidth() / 2, image.getHeight() / 2, (image.getWidth() - (strokeWidth * 2)) / 2, p1);
        }

        images.put(key, image);
        return image;
    }
}
