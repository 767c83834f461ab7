/*
 * Holds one widget's display settings in the default SharedPreferences under keys suffixed with a
 * caller-given id, so many widgets share one file. load reads every key save writes; toRect turns
 * the crop into pixels.
 */
package app.widget.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;

public class WidgetSettings {
    /**
     * Crop edges as fractions of the image, 0 to 1.
     */
    public float top, left, bottom, right;
    public int opacity, borderColor, rotation, borderWidth;
    public boolean border;
    public Uri imageUri;
    public String imagePath = "";

    /**
     * Each edge is scaled and rounded; a 1000 × 800 image with left 0.1, right 0.9, top 0.25,
     * bottom 0.75 gives 100, 900, 200, 600.
     */
    public Rect toRect(int width, int height) {
        Rect rect = new Rect();
        rect.left = Math.round(left * width);
        rect.right = Math.round(right * width);
        rect.top = Math.round(top * height);
        rect.bottom = Math.round(bottom * height);

        return rect;
    }

    /**
     * Missing keys give full opacity 255, no border, width 3, no rotation, whole image and empty
     * path.
     */
    public void load(Context context, String id) {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        opacity = settings.getInt("opaque" + id, 255);
        border = settings.getBoolean("border" + id, false);
        borderColor = settings.getInt("border_color" + id, 0xff0080ff);
        borderWidth = settings.getInt("border_width" + id, 3);

        rotation = settings.getInt("rotate" + id, 0);

        left = settings.getFloat("x0" + id, 0.0f);
        right = settings.getFloat("x1" + id, 1.0f);
        top = settings.getFloat("y0" + id, 0.0f);
        bottom = settings.getFloat("y1" + id, 1.0f);

        imagePath = settings.getString("path_" + id, "");
    }

    public void save(Context context, String id) {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("opaque" + id, opacity);
        editor.putInt("border_color" + id, borderColor);
        editor.putInt("border_width" + id, borderWidth);
        editor.putInt("rotate" + id, rotation);
        editor.putBoolean("border" + id, border);

        editor.putFloat("x0" + id, left);
        editor.putFloat("x1" + id, right);
        editor.putFloat("y0" + id, top);
        editor.putFloat("y1" + id, bottom);

        editor.putString("path_" + id, imagePath);

        // apply writes in the background and reports no error.
        editor.apply();
    }

}
