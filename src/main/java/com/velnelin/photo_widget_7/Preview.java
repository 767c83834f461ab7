/*
 * Previews an image under widget settings and provides the static drawing routine the widget
 * provider also uses. drawImage crops the source, turns it a quarter turn either way if asked,
 * scales it centred to fit the canvas, applies the opacity and can frame it. onDraw paints
 * WidgetConfigure.cachedImage with settings loaded under the empty id.
 */
package com.velnelin.photo_widget_7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.widget.core.WidgetSettings;

public class Preview extends View {

    public WidgetSettings settings;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = new WidgetSettings();
        settings.load(context, "");
    }

    public static void drawImage(Canvas canvas, Bitmap source, WidgetSettings settings) {
        Rect srcRect = settings.toRect(source.getWidth(), source.getHeight());

        int width, height;
        if (settings.rotation == 0) {
            width = srcRect.width();
            height = srcRect.height();
        } else {
            width = srcRect.height();
            height = srcRect.width();
        }

        // The smaller ratio makes the whole crop fit: a 400 × 200 crop on a 300 × 300 canvas gives
        // 0.75, so 300 × 150, moved down 75 px.
        float coef = Math.min(canvas.getWidth() * 1.0f / width, canvas.getHeight() * 1.0f / height);
        width = Math.round(width * coef);
        height = Math.round(height * coef);

        canvas.translate((canvas.getWidth() - width) / 2, (canvas.getHeight() - height) / 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(settings.opacity);

        Rect dstRect;

        // rotation 1 turns anticlockwise, 2 clockwise; each rotates about the origin and shifts
        // back so the image fills the width × height box.
        switch (settings.rotation) {
            case 0:
                dstRect = new Rect(0, 0, width, height);
                canvas.drawBitmap(source, srcRect, dstRect, paint);
                break;
            case 1: {
                canvas.save();
                canvas.rotate(-90.0f, 0, 0);
                canvas.translate(-height, 0);
                dstRect = new Rect(0, 0, height, width);
                canvas.drawBitmap(source, srcRect, dstRect, paint);
                canvas.restore();
            }
            break;
            case 2: {
                canvas.save();
                canvas.rotate(90.0f, 0, 0);
                canvas.translate(0, -width);
                dstRect = new Rect(0, 0, height, width);
                canvas.drawBitmap(source, srcRect, dstRect, paint);
                canvas.restore();
            }
            break;
        }


        if (settings.border) {
            // Width 3 on a 640 px short side gives 30 px; the centred stroke is clipped to the
            // box, so half shows. setColor also replaces the opacity alpha.
            float thickness = settings.borderWidth * Math.min(width, height) / 64.0f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(settings.borderColor);
            paint.setStrokeWidth(thickness);
            canvas.clipRect(0, 0, width, height);
            canvas.drawRect(0, 0, width, height, paint);
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap source = WidgetConfigure.cachedImage;

        if (null != source) {
            drawImage(canvas, source, settings);
        }
    }

}
