package com.velnelin.photo_widget_7;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: places a widget, configures it with the image file
 * named by -Dimage, as a user would, and writes what the widget shows to target/widget.png.
 * Run it with: mvn -B test -Dtest=Launcher -Dimage=photo.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        File image = new File(System.getProperty("image", "photo.png")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(AppWidgetProviderMy.class, R.layout.widget);

        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class, start).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        configure.findViewById(R.id.select_image).performClick();

        // The document picker hands back a content Uri served from the image file.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + image.getName());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(image);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Intent picker = shadowOf(configure).getNextStartedActivityForResult().intent;
        shadowOf(configure).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        configure.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(manager).getViewFor(widgetId);
        ImageView imageView = widget.findViewById(R.id.image);
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            File out = new File("target/widget.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Widget shows " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + out);
        } else {
            System.out.println("Widget shows: " + ((TextView) widget.findViewById(R.id.error)).getText());
        }
    }
}
