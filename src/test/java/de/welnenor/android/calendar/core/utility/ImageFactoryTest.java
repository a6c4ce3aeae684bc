/*
 * Checks ImageFactory's rectangle image in Robolectric's native graphics mode, where bitmaps hold
 * real pixels that getPixel can read back.
 */
package de.welnenor.android.calendar.core.utility;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFactoryTest {
    @Test
    public void aRectangleFillsItsWholeImage() {
        // with a line break the image is a flat line, wider than high
        Bitmap line = ImageFactory.getInstance().getRectangleImage(RuntimeEnvironment.getApplication(), 20, Color.RED, true);
        // With the line-break flag the height is 2 pixels, and red at both opposite corners shows
        // that the fill reaches every edge.
        assertEquals(2, line.getHeight());
        assertEquals(Color.RED, line.getPixel(line.getWidth() - 1, line.getHeight() - 1));
        assertEquals(Color.RED, line.getPixel(0, 0));
    }
}
