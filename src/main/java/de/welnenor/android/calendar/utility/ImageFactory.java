/*
 * Draws small colored bitmaps for calendar views and caches each one in a single shared map:
 * circular dots (filled or outlined), rectangles, and a rounded-corner list-item background. Each
 * getter builds a string key from the parameters that shape the drawing and returns the cached
 * bitmap on a hit. On a miss it sizes, draws, stores and returns a new ARGB_8888 bitmap. Dot and
 * rectangle sizes come from the height of a sample text at the given size. The list background
 * size comes from widget settings and the widget's current width options.
 */
package de.welnenor.android.calendar.utility;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.SettingsManager;

import java.util.HashMap;

public class ImageFactory {

    /**
     * Created on the first getInstance call; all callers then share its cache.
     */
    private static ImageFactory instance;
    /**
     * DOT and DOT_OUTLINED are only used as fragments of cache keys.
     */
    static String DOT = "dot";
    static String DOT_OUTLINED = "dot_outlined";

    /**
     * Nothing in this class removes entries, so bitmaps live as long as the instance. Repeat calls
     * return the same Bitmap object, so drawing on a returned bitmap changes it for every later
     * caller.
     */
    HashMap<String, Bitmap> images;

    private ImageFactory() {
        images = new HashMap<>();
    }

    private Bitmap createBitmap(Context context, Integer sizeInDp, int color, boolean fill, boolean widthVsMinimumOfWidthHeight) {
        // The key is built before the null default below, so a null size is cached under the text
        // "null" rather than under the defaulted value.
        String key = "key_" + (widthVsMinimumOfWidthHeight ? DOT : DOT_OUTLINED) + "-" + sizeInDp + "-" + color + "-" + fill;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }
        if (sizeInDp == null) {
            sizeInDp = Utility.dpToPx(context, 50);
        }

        int strokeWidth = Math.round(Utility.dpToPx(context, 2.0F));
        // The inner box is padded by one stroke width, and the full bitmap by two more on each
        // axis. For example, with size 20 and a stroke of 4 px, the box is 24 and the bitmap 32 by
        // 32. The circle radius is then (32 - 8) / 2 = 12, centered at 16.
        Rect innerRect = new Rect(0, 0, sizeInDp + strokeWidth , sizeInDp + strokeWidth);
        int width = innerRect.width() + 2 * strokeWidth;
        int height = innerRect.height() + 2 * strokeWidth;

        if (width <= 0 || width <= 0) {
            return null;
        }

        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint paintInner = new Paint();
        paintInner.setColor(color);
        paintInner.setAntiAlias(true);

        if (widthVsMinimumOfWidthHeight) {
            paintInner.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paintInner.setStyle(Paint.Style.STROKE);
        }

        paintInner.setStrokeWidth(strokeWidth);

        // With fill set, the whole bitmap is flooded with the color and no circle is drawn.
        if (fill) {
            canvas.drawColor(color);
        } else {
            canvas.drawCircle(image.getWidth() / 2,
                    image.getHeight() / 2,
                    (image.getWidth() - strokeWidth * 2) / 2,
                    paintInner);
        }

        images.put(key, image);
        return image;
    }

    public static ImageFactory getInstance() {
        if (instance == null) {
            instance = new ImageFactory();
        }
        return instance;
    }

    public Bitmap getDotImage(Context context, int textSize, int color) {
        return getDotImage(context, textSize, color, false);
    }

    public Bitmap getDotImage(Context context, int textSize, int color, boolean horizontal) {
        return getDotImage(context, textSize, color, horizontal, true);
    }

    public Bitmap getDotImage(Context context, int textSize, int color, boolean horizontal, boolean squared) {
        // The cache key lists every parameter, so the horizontal and squared variants of the same
        // size and color are stored separately.
        String key = "key-" + textSize + "-" + DOT + "-" + color + "-" + horizontal + "-" + squared;

        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }

        double textSizePx = Utility.convertDpToPixel(textSize, context);
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1.8f);
        // The sample text is measured only for its pixel height, which sets the dot size.
        textPaint.setTextSize((int) (textSizePx * .98));
        String text = "2 h 26 min";
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text size in dp is added to the measured pixel height. For example, size 14 with a
        // 20 px bound gives 32, scaled by 0.8 to 25.6 and rounded to 26. That yields
        // Rect(1,1,26,26) of width 25 and a 27 by 27 bitmap, or 27 by 2 when horizontal.
        int diameter = (int) (textSize + bounds.height() - 2);
        diameter = Math.round(0.8f * diameter);
        int offsetX = 1;
        int offsetY = 1;

        // a horizontal image collapses to a thin line
        Rect innerRectSquared = new Rect(offsetX, offsetY, diameter, horizontal ? offsetY : diameter);

        int width = innerRectSquared.width() + 2 * offsetX;
        int height = innerRectSquared.height() + 2 * offsetY;

        if (width <= 0 || width <= 0) {
            return null;
        }

        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint paintTransparent = new Paint();

        // Integer division happens before the float conversion, so an odd width of 27 gives a
        // radius of 13.
        float radius = image.getWidth() / 2;
        // Squared dots are filled discs. Otherwise a ring is stroked with the dimension resource
        // width, and the radius shrinks by half that width so the stroke stays inside the bitmap.
        // For example, a 3 px border rounds half of 3 to 2, so radius 13 becomes 11.
        if (squared) {
            paintTransparent.setStyle(Paint.Style.FILL);
        } else {
            paintTransparent.setStyle(Paint.Style.STROKE);
            float borderWidth = context.getResources().getDimension(R.dimen.month_calendar_today_date_stroke_width);
            borderWidth = Math.round(borderWidth);
            paintTransparent.setStrokeWidth(borderWidth);

            radius -= Math.round(borderWidth / 2);
        }

        paintTransparent.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paintTransparent.setColor(color);
        //draw circle
        canvas.drawCircle(image.getWidth() / 2, image.getHeight() / 2, radius, paintTransparent);

        canvas.drawBitmap(image, innerRectSquared, innerRectSquared, paintTransparent);
        images.put(key, image);
        return image;
    }

    public Bitmap getListItemBackgroundWithRoundCorners(Context context, int appWidgetId, int color) {
        // The configured row height is clamped to at least 50 px.
        int listitemHeight = SettingsManager.getInstance().getOrCreateWidgetSettings(context, (appWidgetId)).listitemHeight < 50 ? 50 : SettingsManager.getInstance().getOrCreateWidgetSettings(context, (appWidgetId)).listitemHeight;
        int listitemBorderRadius = SettingsManager.getInstance().getOrCreateWidgetSettings(context, (appWidgetId)).listitemBorderRadius;
        AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = Utility.dpToPx(context, options
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        // In portrait the minimum widget width is used; in any other orientation the maximum width
        // is used. Both are converted from dp to pixels.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            minWidth = Utility.dpToPx(context, options
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
        }

        int width = minWidth;

        int height = listitemHeight;
        // Bundle.getInt returns 0 for an absent option, so a widget without reported width options
        // gets null instead of a bitmap.
        if (width == 0) {
            return null;
        }
        // The current width is part of the key, so resizing or rotating a widget adds a new cache
        // entry.
        String key = String.valueOf(appWidgetId) + " " + String.valueOf(listitemHeight) + " " + String.valueOf(listitemBorderRadius) + " " + color + " " + width;
        Bitmap image = images.get(key);
        if (image != null) {
            return image;
        }
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(image);

        RectF bgRect = new RectF(0, 0, width, height);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(10);

        // round corners
        c.drawRoundRect(bgRect, (float) listitemBorderRadius,
                (float) listitemBorderRadius, paint);

        images.put(key, image);

        return image;
    }

    public Bitmap getOutlinedDotImage(Context context, int diameter, int color) {
        // The final false selects the stroke-only style and the DOT_OUTLINED key fragment.
        return createBitmap(context, diameter, color, false, false);
    }

    /**
     * Delegates to the text-sized dot path with textSize 50 and the outlined style.
     */
    public Bitmap getOutlinedDotImage(Context context, int color) {
        return getDotImage(context, 50, color, false, false);
    }

    public Bitmap getRectangleImage(Context context, int textSize, int color, boolean horizontal) {
        // The key prefix "rec" keeps rectangles apart from dots with the same size, color and
        // orientation.
        Bitmap image = images.get("rec" + textSize + DOT + color + horizontal);

        if (image != null) {
            return image;
        }

        double textSizePx = Utility.convertDpToPixel(textSize, context);
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1.8f);
        textPaint.setTextSize((int) (textSizePx * .98));
        String text = "2 h 26 min";
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int diameter = (int) (textSize + bounds.height() - 2);
        diameter = Math.round(0.8f * diameter);
        int offsetX = 1;
        int offsetY = 1;

        Rect innerRectSquared = new Rect(offsetX,
                offsetY,
                diameter,
                horizontal ? offsetY : diameter);

        int width = innerRectSquared.width() + 2 * offsetX;
        int height = innerRectSquared.height() + 2 * offsetY;

        if (width <= 0 || width <= 0) {
            return null;
        }

        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint paintTransparent = new Paint();
        paintTransparent.setStyle(Paint.Style.FILL);

        paintTransparent.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paintTransparent.setColor(color);
        //draw rect
        canvas.drawRect(0, 0, image.getWidth(), image.getHeight(), paintTransparent);

        canvas.drawBitmap(image, innerRectSquared, innerRectSquared, paintTransparent);
        images.put("rec" + textSize + DOT + color + horizontal, image);
        return image;
    }
}
