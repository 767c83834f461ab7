/*
 * Checks Preview.drawImage by drawing a fixed 20x10 red/blue image into canvases sized for each
 * case and sampling single pixels. The tests cover the two rotations, opacity applied as alpha,
 * and a border stroke whose inner part covers the image's edge.
 */
package com.velnelin.photo_widget_7;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.widget.core.WidgetSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

    /** Draws a 20x10 image, red on the left and blue on the right, into a canvas of the given size. */
    private static Bitmap draw(int width, int height, WidgetSettings settings) {
        // The bitmap starts all blue and then its left 10 columns are painted red, so each half is
        // 10x10.
        Bitmap source = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(BLUE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, RED);
            }
        }
        // The result's size decides the layout: the tests pass 10x20 for rotations so the turned
        // 10-wide, 20-high image fills it.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Preview.drawImage(new Canvas(result), source, settings);
        return result;
    }

    private static WidgetSettings settings(int rotation) {
        WidgetSettings settings = new WidgetSettings();
        // A full crop at full opacity, so only the rotation differs between cases.
        settings.right = settings.bottom = 1;
        settings.opacity = 255;
        settings.rotation = rotation;
        return settings;
    }

    @Test
    public void rotationsTurnTheImage() {
        Bitmap none = draw(20, 10, settings(0));
        assertEquals(RED, none.getPixel(5, 5));
        assertEquals(BLUE, none.getPixel(15, 5));
        // Rotation 1 is counter-clockwise: the blue right half moves to the top of the 10x20
        // result.
        Bitmap counterClockwise = draw(10, 20, settings(1));
        assertEquals(BLUE, counterClockwise.getPixel(5, 5));
        assertEquals(RED, counterClockwise.getPixel(5, 15));
        // Rotation 2 is clockwise: the red left half moves to the top.
        Bitmap clockwise = draw(10, 20, settings(2));
        assertEquals(RED, clockwise.getPixel(5, 5));
        assertEquals(BLUE, clockwise.getPixel(5, 15));
    }

    @Test
    public void opacityFadesAndTheBorderFramesTheInside() {
        WidgetSettings faded = settings(0);
        faded.opacity = 128;
        int fadedPixel = draw(20, 10, faded).getPixel(5, 5);
        // Opacity 128 becomes the drawn pixel's alpha.
        assertEquals(128, Color.alpha(fadedPixel));
        // Turned clockwise, the faded image looks the same: nothing dark is drawn under it.
        WidgetSettings fadedClockwise = settings(2);
        fadedClockwise.opacity = 128;
        // Pixel equality shows the rotated path blends the same way as the plain one at half
        // alpha.
        assertEquals(fadedPixel, draw(10, 20, fadedClockwise).getPixel(5, 5));

        WidgetSettings framed = settings(0);
        framed.border = true;
        framed.borderWidth = 6;
        framed.borderColor = GREEN;
        // Width 6 on a 64x32 image gives a 3 px stroke on the edge, of which the inner half shows.
        Bitmap result = draw(64, 32, framed);
        assertEquals(GREEN, result.getPixel(0, 16));
        assertEquals(GREEN, result.getPixel(63, 16));
        // Three pixels in from the edge lies past the visible part of the stroke, so the image's
        // red shows.
        assertEquals(RED, result.getPixel(3, 16));
    }
}
