/*
 * Runs AppWidgetProviderMy under Robolectric with two shadows that make the platform act more like
 * a device. Helper methods save a widget's settings, call onUpdate directly and read back the
 * views the manager recorded. The tests cover the drawn crop and rotation, downsampling of large
 * images, the error text when the image is missing or too large, and which permissions and
 * preference keys onDeleted removes.
 */
package com.velnelin.photo_widget_7;

import static com.velnelin.photo_widget_7.TestImages.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

import app.widget.core.WidgetSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppWidgetProviderMyTest.CopiedPermissionList.class, AppWidgetProviderMyTest.BitmapMemoryLimit.class})
public class AppWidgetProviderMyTest {
    /** Android hands out a copy of the persisted permissions; Robolectric's own list is live. */
    @Implements(ContentResolver.class)
    public static class CopiedPermissionList extends ShadowContentResolver {
        @Implementation
        @Override
        protected List<UriPermission> getPersistedUriPermissions() {
            // Copying the list means a caller that releases permissions while it walks the result
            // does not change the list it is walking.
            return new ArrayList<>(super.getPersistedUriPermissions());
        }
    }

    /** Like Android's widget service, refuses views whose bitmaps need more memory than it allows. */
    @Implements(AppWidgetManager.class)
    public static class BitmapMemoryLimit extends ShadowAppWidgetManager {
        /**
         * There is no limit by default; only the error test lowers it, through Shadow.extract.
         */
        int maxBitmapMemory = Integer.MAX_VALUE;

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // The check runs before the views are recorded, so views that are too large are never
            // stored and getViewFor keeps the last accepted ones.
            if (views.estimateMemoryUsage() > maxBitmapMemory) {
                throw new IllegalArgumentException("RemoteViews for widget update exceeds maximum bitmap memory usage");
            }
            super.updateAppWidget(appWidgetId, views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    // Static so that WidgetConfigureTest can reuse it. It reads the error TextView of the views
    // last recorded for the widget.
    static String errorText(int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.error)).getText().toString();
    }

    private int widget(Uri uri, float right, int rotation) {
        int widgetId = shadowOf(manager).createWidget(AppWidgetProviderMy.class, R.layout.widget);
        WidgetSettings settings = new WidgetSettings();
        // Loading first fills in the defaults for this id, so only the path, right edge and
        // rotation differ from a fresh widget.
        settings.load(app, "" + widgetId);
        settings.imagePath = uri.toString();
        settings.right = right;
        settings.rotation = rotation;
        settings.save(app, "" + widgetId);
        return widgetId;
    }

    private void update(int widgetId) {
        // Calls onUpdate directly with a single id, the way the system would on an update
        // broadcast.
        new AppWidgetProviderMy().onUpdate(app, manager, new int[]{widgetId});
    }

    /** Places a widget of the image at uri, with its read permission held, and gives what it shows. */
    private View permittedWidget(Uri uri, float right, int rotation) {
        // The permission is taken before the update; test 304 shows that without it the widget
        // shows the error.
        app.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        int widgetId = widget(uri, right, rotation);
        update(widgetId);
        return shadowOf(manager).getViewFor(widgetId);
    }

    private List<Uri> persisted() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : app.getContentResolver().getPersistedUriPermissions()) {
            uris.add(permission.getUri());
        }
        return uris;
    }

    @Test
    public void showsTheCroppedRotatedImageThatOpensOnClick() {
        // A 40x20 image whose first 20 columns are red and last 20 are blue.
        Uri uri = png("w.png", 40, 20, 0xffff0000, 0xff0000ff);
        // With right 0.75 the crop is 30x20, with 20 red columns and 10 blue ones. Rotation 2
        // turns it clockwise, so red covers the upper two thirds.
        View widget = permittedWidget(uri, 0.75f, 2);

        assertEquals("", ((TextView) widget.findViewById(R.id.error)).getText().toString());
        ImageView image = widget.findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The 30x20 crop turned clockwise: its red left part is on top, its blue part below.
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertEquals(0xffff0000, shown.getPixel(15, 5));
        assertEquals(0xff0000ff, shown.getPixel(15, 18));
        // The turned image is taller than it is wide, so it covers only the middle of the 30x20
        // bitmap and the side columns stay transparent.
        assertEquals(0, shown.getPixel(2, 10));
        image.performClick();
        // Clicking the image starts an ACTION_VIEW intent for the same uri.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    @Test
    public void aLargeImageIsHalvedUntilItHasNoMorePixelsThanTheScreen() {
        // A right edge of 1 and rotation 0 keep the whole 1000x1000 image, so only downsampling
        // changes its size.
        View widget = permittedWidget(png("large.png", 1000, 1000, 0xffff0000, 0xff0000ff), 1, 0);
        ImageView image = widget.findViewById(R.id.image);
        // The screen here has 320x470 pixels: half the side, 500x500, is too many; a quarter is not.
        assertEquals(250, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void showsTheErrorWithoutImagePermissionOrDecodableFile() {
        // A widget that was never configured has an empty path and shows the error text.
        int empty = shadowOf(manager).createWidget(AppWidgetProviderMy.class, R.layout.widget);
        assertEquals(app.getString(R.string.error), errorText(empty));

        // The image is served, but no persisted permission is held for it.
        int notPermitted = widget(png("w.png", 4, 4, 0xffff0000, 0xffff0000), 1, 0);
        update(notPermitted);
        assertEquals(app.getString(R.string.error), errorText(notPermitted));

        // Three bytes that are not a PNG cannot be decoded.
        View undecodable = permittedWidget(TestImages.serve("bad.png", new byte[]{1, 2, 3}), 1, 0);
        assertEquals(app.getString(R.string.error), ((TextView) undecodable.findViewById(R.id.error)).getText().toString());

        ((BitmapMemoryLimit) Shadow.extract(manager)).maxBitmapMemory = 1000;
        // A 40x20 ARGB_8888 bitmap needs 3200 bytes, which is more than the limit of 1000, so the
        // update is refused and the widget ends up showing the error.
        View tooLarge = permittedWidget(png("w.png", 40, 20, 0xffff0000, 0xff0000ff), 1, 0);
        assertEquals(app.getString(R.string.error), ((TextView) tooLarge.findViewById(R.id.error)).getText().toString());
    }

    @Test
    public void removalReleasesOnlyUnusedPermissionsAndForgetsTheSettings() {
        Uri shared = Uri.parse("content://media/shared.png");
        Uri own = Uri.parse("content://media/own.png");
        app.getContentResolver().takePersistableUriPermission(shared, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.getContentResolver().takePersistableUriPermission(own, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Widget "remaining" still uses the shared uri. Ids 98 and 99, which are deleted below,
        // use own and shared.
        int remaining = widget(shared, 1, 0);
        WidgetSettings deleted = new WidgetSettings();
        deleted.imagePath = own.toString();
        deleted.save(app, "98");
        deleted.imagePath = shared.toString();
        deleted.save(app, "99");

        new AppWidgetProviderMy().onDeleted(app, new int[]{98, 99});

        // shared stays persisted because a live widget still names it; own is released because no
        // remaining settings use it.
        assertTrue(persisted().contains(shared));
        assertFalse(persisted().contains(own));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("path_99"));
        // "path_99" and "x098" are keys that save wrote for the deleted ids. The remaining
        // widget's "path_" key is kept.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("x098"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("path_" + remaining));
    }
}
