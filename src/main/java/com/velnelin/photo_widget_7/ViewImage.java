/*
 * Draws a bitmap letterboxed into the view and overlays the crop rectangle held in a
 * WidgetSettings, then turns drags near the rectangle's corners into new crop fractions. onDraw
 * stores the drawn size and offset in public fields. onTouchEvent reads those same fields to map a
 * touch back to image-relative fractions, so touches only take effect after at least one draw.
 * Each accepted touch clamps the edited edges, writes them into settings and invalidates the view
 * to redraw.
 */
package com.velnelin.photo_widget_7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.widget.core.WidgetSettings;

/**
 * Shows the image scaled to fit with the crop rectangle from settings drawn over it, and lets the
 * user drag its corners. settings holds the crop edges as fractions of the image, from 0 to 1.
 */
public class ViewImage extends View {
    /**
     * Captures whatever WidgetConfigure.cachedImage holds when this view is constructed; later
     * reassignments of that static do not reach this field.
     */
    public Bitmap bitmap = WidgetConfigure.cachedImage;
    public WidgetSettings settings;

    public ViewImage(Context context, AttributeSet as) {
        super(context, as);
        settings = new WidgetSettings();
        // Reads the settings saved under the same key that WidgetConfigure's OK branch uses for
        // its second save, next to the per-widget copy.
        settings.load(context, "");
    }

    public int drawnWidth, drawnHeight;
    public int left, top;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xffa0a0a0);
        if (bitmap != null) {
            // Uniform fit scale: taking the smaller ratio keeps the whole image visible. Example:
            // a 1000x800 canvas and a 2000x1000 bitmap give ratios 0.5 and 0.8, so s is 0.5 and
            // the image draws at 1000x500 with left 0 and top 150.
            float s = Math.min(canvas.getWidth() * 1f / bitmap.getWidth(), canvas.getHeight() * 1f / bitmap.getHeight());
            drawnWidth = Math.round(bitmap.getWidth() * s);
            drawnHeight = Math.round(bitmap.getHeight() * s);
            left = (canvas.getWidth() - drawnWidth) / 2;
            top = (canvas.getHeight() - drawnHeight) / 2;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(bitmap, null, new Rect(left, top, left + drawnWidth, top + drawnHeight), p);
            // Derived from the bitmap's own size, not the drawn size; a 2000x1000 bitmap gives
            // 1000/128, about 7.8 canvas pixels.
            float lineWidth = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 128f;
            p.setStrokeWidth(lineWidth);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            Rect rect = settings.toRect(drawnWidth, drawnHeight);
            // toRect is given the drawn size, so its rectangle is relative to the image's corner;
            // the offset adds the letterbox margins to reach canvas coordinates.
            rect.offset(left, top);
            // black solid outline first, then a white dashed one on top
            canvas.drawRect(rect, p);
            canvas.drawCircle(rect.left, rect.top, lineWidth * 4f, p);
            canvas.drawCircle(rect.right, rect.bottom, lineWidth * 4f, p);
            // Dashes and gaps are each twice the stroke width, so the black outline shows between
            // the white segments.
            p.setPathEffect(new DashPathEffect(new float[]{lineWidth * 2, lineWidth * 2}, 0));
            p.setColor(Color.WHITE);
            canvas.drawRect(rect, p);
            canvas.drawCircle(rect.left, rect.top, lineWidth * 4f, p);
            canvas.drawCircle(rect.right, rect.bottom, lineWidth * 4f, p);
            canvas.drawCircle(rect.right, rect.top, lineWidth * 4f, p);
            canvas.drawCircle(rect.left, rect.bottom, lineWidth * 4f, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // Returning true below for every action keeps this view the target of the whole gesture,
        // so MOVE events keep arriving after the DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
            Rect largeRect = new Rect(left, top, left + drawnWidth, top + drawnHeight);
            int x = eventX - largeRect.left;
            // The touch is made relative to the drawn image's corner, matching the rectangle from
            // toRect below, which is not offset.
            int y = eventY - largeRect.top;
            // Half the side of each corner hit box is one twentieth of the shorter drawn side,
            // e.g. 25 px for a 1000x500 image, giving 50x50 boxes. Before any draw it is 0, so the
            // boxes are empty and Rect.contains rejects every point.
            float size = Math.min(largeRect.width(), largeRect.height()) / 20f;
            Rect guideRect = settings.toRect(largeRect.width(), largeRect.height());
            // touch areas around the four corners of the crop rectangle
            Rect r0 = new Rect(Math.round(guideRect.left - size), Math.round(guideRect.top - size), Math.round(guideRect.left + size), Math.round(guideRect.top + size));
            Rect r1 = new Rect(Math.round(guideRect.right - size), Math.round(guideRect.bottom - size), Math.round(guideRect.right + size), Math.round(guideRect.bottom + size));
            Rect r2 = new Rect(Math.round(guideRect.right - size), Math.round(guideRect.top - size), Math.round(guideRect.right + size), Math.round(guideRect.top + size));
            Rect r3 = new Rect(Math.round(guideRect.left - size), Math.round(guideRect.bottom - size), Math.round(guideRect.left + size), Math.round(guideRect.bottom + size));
            if (r0.contains(x, y)) {
                // Converts the touch to fractions, then clamps to the image edge and to at least
                // 0.3 left of the right edge. Example: width 1000, right 1, x 800 gives 0.8, and
                // min(0.8, 0.7) leaves 0.7.
                settings.left = x * 1f / largeRect.width();
                settings.top = y * 1f / largeRect.height();
                settings.left = Math.max(0, settings.left);
                settings.left = Math.min(settings.left, settings.right - 0.3f);
                settings.top = Math.max(0, settings.top);
                settings.top = Math.min(settings.top, settings.bottom - 0.3f);
            } else if (r1.contains(x, y)) {
                // Mirror of the top-left case: capped at 1 and kept at least 0.3 beyond left and
                // top.
                settings.right = x * 1f / largeRect.width();
                settings.bottom = y * 1f / largeRect.height();
                settings.right = Math.min(1, settings.right);
                settings.right = Math.max(settings.right, settings.left + 0.3f);
                settings.bottom = Math.min(1, settings.bottom);
                settings.bottom = Math.max(settings.bottom, settings.top + 0.3f);
            } else if (r2.contains(x, y)) {
                // The two mixed corners keep a minimum span of 0.33 rather than 0.3.
                settings.right = x * 1f / largeRect.width();
                settings.top = y * 1f / largeRect.height();
                settings.right = Math.min(1, settings.right);
                settings.right = Math.max(settings.right, settings.left + 0.33f);
                settings.top = Math.max(0, settings.top);
                settings.top = Math.min(settings.top, settings.bottom - 0.33f);
            } else if (r3.contains(x, y)) {
                settings.left = x * 1f / largeRect.width();
                settings.bottom = y * 1f / largeRect.height();
                settings.left = Math.max(0, settings.left);
                settings.left = Math.min(settings.left, settings.right - 0.33f);
                settings.bottom = Math.min(1, settings.bottom);
                settings.bottom = Math.max(settings.bottom, settings.top + 0.33f);
            } else {
                // A touch outside every box changes nothing and skips the redraw.
                return true;
            }
            invalidate();
        }
        return true;
    }
}
