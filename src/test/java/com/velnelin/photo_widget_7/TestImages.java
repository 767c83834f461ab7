/*
 * Test helpers that turn bitmaps or raw bytes into content uris served by Robolectric's
 * ContentResolver, and that open WidgetConfigure and pick an image the way a user would. The other
 * tests chain them: png serves an image, configure opens the screen for a widget id, and pick
 * feeds the uri back through the picker result.
 */
package com.velnelin.photo_widget_7;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Images served as content Uris, and the user's steps on the configure screen. */
final class TestImages {
    /** A PNG of the given size whose left half is left and right half is right. */
    static Uri png(String name, int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        // width / 2 is integer division, so for an odd width the right colour gets the extra
        // column.
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so every pixel keeps exactly the left or right colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return serve(name, out.toByteArray());
    }

    static Uri serve(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static WidgetConfigure configure(int widgetId) {
        // Only the widget id is passed; the screen reads the rest from the settings saved for that
        // id.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
    }

    /** Taps select_image with the read permission granted and picks uri in the document picker. */
    static ShadowActivity.IntentForResult pick(Activity activity, Uri uri) {
        // Granting the read permission makes select_image open the picker instead of asking for
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.select_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker result is returned with RESULT_OK and the uri as its data, as the document
        // picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return picker;
    }
}
