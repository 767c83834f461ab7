/*
 * Tests the crop screen end to end and the drag rules of ViewImage's corner handles. The first
 * test opens SetCut from the configure screen, cancels to the full crop, drags a corner, and hands
 * the result back with RESULT_OK. The second test feeds single touches to a bare ViewImage and
 * checks that the crop fractions are clamped to the image and keep minimum gaps between opposite
 * corners.
 */
package com.velnelin.photo_widget_7;

import static com.velnelin.photo_widget_7.TestImages.configure;
import static com.velnelin.photo_widget_7.TestImages.pick;
import static com.velnelin.photo_widget_7.TestImages.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetCutTest {
    /** Draws view's 400x300 image in a 400x300 canvas, so view and image pixels agree. */
    private static Bitmap draw(ViewImage view) {
        Bitmap canvas = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(canvas));
        return canvas;
    }

    private static void touch(ViewImage view, int action, float x, float y) {
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state; both
        // times are 0 because nothing here depends on them.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void assertCrop(ViewImage view, float left, float top, float right, float bottom) {
        // A tolerance of 0.001 absorbs float rounding from pixel-to-fraction conversion.
        assertEquals(left, view.settings.left, 0.001f);
        assertEquals(top, view.settings.top, 0.001f);
        assertEquals(right, view.settings.right, 0.001f);
        assertEquals(bottom, view.settings.bottom, 0.001f);
    }

    @Test
    public void theCropScreenEditsTheCropAndHandsItBack() {
        WidgetConfigure configure = configure(6);
        pick(configure, png("p.png", 400, 300, 0xff0000ff, 0xff00ff00));
        // The crop is changed before the cut screen opens, to show that the screen receives the
        // current settings.
        configure.preview.settings.left = 0.1f;
        configure.findViewById(R.id.cut).performClick();
        ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();
        // Request code 2 is how the configure screen recognises this result.
        assertEquals(2, request.requestCode);

        SetCut cut = Robolectric.buildActivity(SetCut.class, request.intent).setup().get();
        ViewImage view = cut.imageView;
        // The cut screen draws the whole image, not the crop, so x=100 in the left half is still
        // blue.
        assertEquals(0xff0000ff, draw(view).getPixel(100, 150));
        assertCrop(view, 0.1f, 0, 1, 1);
        // Idling lets the options menu be created, so the cancel item exists to click.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cut.getWindow().getDecorView().findViewById(R.id.cancel));
        shadowOf(cut).clickMenuItem(R.id.cancel);
        // The cancel item resets the crop to the whole image rather than closing the screen.
        assertCrop(view, 0, 0, 1, 1);
        // Drags the bottom-right handle from (395, 295) to (300, 240) in small steps.
        touch(view, MotionEvent.ACTION_DOWN, 395, 295);
        // Nineteen steps of 5 px in x and 55/19 px in y end at (300, 240), which is 300/400=0.75
        // and 240/300=0.8.
        for (int step = 1; step <= 19; step++) {
            touch(view, MotionEvent.ACTION_MOVE, 395 - 5 * step, 295 - 55 * step / 19f);
        }
        assertCrop(view, 0, 0, 0.75f, 0.8f);
        cut.findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        // The cut screen's result is delivered to the configure screen under the original request
        // intent.
        shadowOf(configure).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(cut).getResultIntent());
        // Left is 0 and not 0.1 because cancel reset it before the drag.
        assertEquals(0, configure.preview.settings.left, 0f);
        assertEquals(0.75f, configure.preview.settings.right, 0f);
        assertEquals(0.8f, configure.preview.settings.bottom, 0f);
    }

    @Test
    public void cornerDragsKeepTheirBoundsAndGaps() {
        ViewImage view = new ViewImage(RuntimeEnvironment.getApplication(), null);
        view.bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The view is drawn once before being touched, as it would be on screen.
        draw(view);
        // A touch away from every handle changes nothing.
        touch(view, MotionEvent.ACTION_DOWN, 200, 150);
        // The centre (200, 150) is near no corner, so the crop is unchanged.
        assertCrop(view, 0, 0, 1, 1);
        // Top-left and bottom-right stop at the image's edges.
        touch(view, MotionEvent.ACTION_DOWN, -5, -5);
        // The corners would move past the image, so they are clamped back to 0 and 1.
        touch(view, MotionEvent.ACTION_DOWN, 405, 305);
        assertCrop(view, 0, 0, 1, 1);
        // Top-left and bottom-right keep a gap of 0.3 ...
        view.settings.left = view.settings.top = 0.04f;
        view.settings.right = view.settings.bottom = 0.35f;
        // (28, 24) is 0.07 and 0.08 of the image, but staying 0.3 from 0.35 caps the top-left at
        // 0.05.
        touch(view, MotionEvent.ACTION_DOWN, 28, 24);
        assertCrop(view, 0.05f, 0.05f, 0.35f, 0.35f);
        // (130, 95) would pull the bottom-right to about 0.325, below 0.05+0.3, so it stays at
        // 0.35.
        touch(view, MotionEvent.ACTION_DOWN, 130, 95);
        assertCrop(view, 0.05f, 0.05f, 0.35f, 0.35f);
        // ... top-right and bottom-left a gap of 0.33.
        touch(view, MotionEvent.ACTION_DOWN, 130, 6);
        // (130, 6) gives a top of 0.02, but the right side must be at least 0.05+0.33, so it
        // becomes 0.38.
        assertCrop(view, 0.05f, 0.02f, 0.38f, 0.35f);
        touch(view, MotionEvent.ACTION_DOWN, 30, 100);
        // (30, 100) gives 0.075 and 0.333; the gaps hold left at 0.38-0.33=0.05 and bottom at
        // 0.02+0.33=0.35.
        assertCrop(view, 0.05f, 0.02f, 0.38f, 0.35f);
    }
}
