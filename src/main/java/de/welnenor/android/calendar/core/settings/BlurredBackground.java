/*
 * Turns a widget's stored Base64 image into a blurred Bitmap and caches it per widget id in one
 * process-wide instance. getBackground serves the cache first; otherwise it reads the setting
 * through SettingsManager, decodes it, blurs it with blur and stores the result. reset drops
 * cached entries, so a changed image or radius is picked up. Every access to the map goes through
 * synchronized methods of the single instance.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The blurred widget background. The image that the advanced settings store per widget as a Base64
 * PNG under Settings.BlurredBackgroundBase64 is blurred with the widget's blur radius and kept per
 * widget id until reset, so a redraw does not blur it again.
 */
public class BlurredBackground {
    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static BlurredBackground instance;

    /**
     * Blurred backgrounds by widget id.
     */
    private final Map<Integer, Bitmap> backgrounds = new HashMap<>();

    private BlurredBackground() {
    }

    public static synchronized BlurredBackground getInstance() {
        if (instance == null) {
            instance = new BlurredBackground();
        }
        return instance;
    }

    /**
     * The blurred background of the widget, made from the image in its settings on the first call
     * after a reset. Null when the widget has no image stored or the image can't be decoded.
     */
    public synchronized Bitmap getBackground(Context context, int appWidgetId) {
        Bitmap background = backgrounds.get(appWidgetId);
        if (background != null) {
            return background;
        }

        WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        // A missing setting falls back to an empty string, so a widget with no image gets null and
        // nothing is cached; the next call reads the settings again.
        String base64 = SettingsManager.getInstance().loadSetting(widgetSettings.getAllWidgetSettings(), Settings.BlurredBackgroundBase64, "");
        if (base64.isEmpty()) {
            return null;
        }

        Bitmap image;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        }
        // decodeByteArray returns null for bytes that are not an image; this case is not cached
        // either.
        if (image == null) {
            return null;
        }

        // The radius is read only here, so a later change of the radius shows only after reset.
        background = blur(image, widgetSettings.getBlurredBackgroundRadius());
        backgrounds.put(appWidgetId, background);
        return background;
    }

    /**
     * Drops the blurred background of one widget, so the next getBackground makes it anew.
     */
    public synchronized void reset(int appWidgetId) {
        backgrounds.remove(appWidgetId);
    }

    /**
     * Drops the blurred backgrounds of all widgets.
     */
    public synchronized void reset() {
        backgrounds.clear();
    }

    /**
     * Returns a blurred copy of the image. Three passes of a box blur with the given radius in
     * pixels, each across the rows and then down the columns, come close to a Gaussian blur. A
     * radius below 1 gives an unblurred copy.
     */
    static Bitmap blur(Bitmap image, int radius) {
        // Copies into a mutable ARGB_8888 bitmap, so the input stays untouched and each pixel is
        // one int packed as alpha, red, green and blue.
        Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each round blurs the rows of pixels into transposed, then treats transposed as height
        // rows of width pixels and blurs those back into pixels. The two transposes cancel, so
        // pixels is in row order again after every round. Example for a 4 by 2 image: the first
        // call reads 2 rows of 4 and writes 4 rows of 2; the second reads 4 rows of 2 and writes 2
        // rows of 4.
        for (int pass = 0; pass < 3; pass++) {
            boxBlurRows(pixels, transposed, width, height, radius);
            boxBlurRows(transposed, pixels, height, width, radius);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs each row of src (width by height pixels) with a moving window of 2 * radius + 1 pixels
     * and writes the result transposed into dst (height by width pixels). Pixels beyond the edges
     * repeat the edge pixel.
     */
    private static void boxBlurRows(int[] src, int[] dst, int width, int height, int radius) {
        // With radius 2 the window is 5 pixels, and each channel sum is divided by 5 using integer
        // division, which rounds down.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the sums for x = 0 with the window from -radius to radius; indices left of the
            // row repeat the first pixel.
            for (int i = -radius; i <= radius; i++) {
                int pixel = src[row + clamp(i, width)];
                // The unsigned shift keeps alpha in 0..255; a signed shift would turn alpha values
                // above 127 negative.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writes the average of the window centred on x. Each average stays in 0..255,
                // because a sum holds window values of at most 255 each.
                dst[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slides the window one step right: the pixel at x - radius leaves and the one at
                // x + radius + 1 enters, so each output costs the same work for any radius.
                // Example with width 3, radius 1 and x = 2: leaving is index 1, and entering index
                // 4 clamps to 2.
                int leaving = src[row + clamp(x - radius, width)];
                int entering = src[row + clamp(x + radius + 1, width)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        // Maps any index outside 0..length-1 to the nearest edge, which gives the edge-repeat
        // behaviour of the blur.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
