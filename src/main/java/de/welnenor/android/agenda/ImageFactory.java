/*
 * Draws and caches the widget's bitmaps: filled colored dots and rounded list-item backgrounds.
 * One shared instance keeps a map from a string key to a finished bitmap. Each getter looks up its
 * key first, draws only on a miss, and stores the result under that key. Either getter can return
 * null when the computed size is unusable.
 */
package de.welnenor.android.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import java.util.HashMap;

public class ImageFactory {
	private static ImageFactory instance = null;
	HashMap<String, Bitmap> images = new HashMap<>();

	private ImageFactory() {
	}

	public static ImageFactory getInstance() {
		if (instance == null)
			instance = new ImageFactory();
		return instance;
	}

	static String dot = "dot";

	public Bitmap getDotImage(Context context, int size, int color) {
		Bitmap dotImage = images.get(size + dot + color);
		if (dotImage != null)
			return dotImage;

		// Size is in dp. The text size and the measured text height use this pixel value, but the
		// radius term below uses the raw size.
		double d = Utility.convertDpToPixel(size, context);

		Rect bounds = new Rect();
		Paint textPaint;
		textPaint = new Paint();

		textPaint.setColor(color);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(1.8f);
		textPaint.setTextSize((int) (d * 0.98));
		textPaint.getTextBounds("2 h 26 min", 0, "2 h 26 min".length(), bounds);
		// Worked example: with size 10 and a measured text height of 20 px, adaptHeight =
		// round((20 + 8) * 0.8) = 22. rectSmaller then spans 1..22 with width 21, and the final
		// bitmap side is 21 + 2 = 23 px.
		int radius = size - 2;
		int adaptHeight = Math.round((bounds.height() + radius) * 0.8f);
		final int padding = 1;
		Rect rectSmaller = new Rect(padding, padding, adaptHeight, adaptHeight);

		radius = rectSmaller.width() + padding * 2;
		if (radius <= 0 || radius <= 0)
			return null;

		dotImage = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dotImage);
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		canvas.drawCircle(dotImage.getWidth() / 2,

				dotImage.getHeight() / 2, dotImage.getWidth() / 2,

				paint);

		canvas.drawBitmap(dotImage, rectSmaller, rectSmaller, paint);

		images.put(size + dot + color, dotImage);

		return dotImage;
	}

	public Bitmap getListItemBackgroundWithRoundCorners(Context context, int appWidgetId, int backgroundColor) {
		int backgroundHeight = SettingsManager.getInstance()
				.getOrCreateWidgetSettings(context, appWidgetId).listitemHeight;
		if (backgroundHeight < 50)
			backgroundHeight = 50;
		else
			backgroundHeight = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).listitemHeight;
		int borderRadius = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).listitemBorderRadius;
		// The key joins id, height, radius and color with no separators after the first space. For
		// example, id 7, height 60, radius 12 and color -1 give "7 6012-1".
		String imageCacheKey = String.valueOf(appWidgetId) + " " + String.valueOf(backgroundHeight) + String.valueOf(
				borderRadius) + backgroundColor;
		Bitmap backgroundRound = images.get(imageCacheKey);
		if (backgroundRound != null)
			return backgroundRound;

		Bundle sizeBundle = AppWidgetManager.getInstance(context)
				.getAppWidgetOptions(appWidgetId);
		int minWidth = Utility.dpToPx(context, sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
		// Portrait uses the reported minimum width. Any other orientation uses the maximum width.
		// Both are converted from dp to px.
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			minWidth = Utility.dpToPx(context, sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
		}
		// Zero means the widget options carried no width, and Bitmap.createBitmap rejects a zero
		// width.
		if (minWidth == 0)
			return null;

		backgroundRound = Bitmap.createBitmap(minWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
		Canvas finalCanvas = new Canvas(backgroundRound);
		RectF rect = new RectF(0, 0, minWidth, backgroundHeight);
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStrokeWidth(10);
		finalCanvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
		images.put(imageCacheKey, backgroundRound);
		return backgroundRound;
	}
}
