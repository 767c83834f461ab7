/*
 * Runs the whole configure flow once under Robolectric with a real image file. It serves the
 * file's bytes as a content uri, picks it on the configure screen and presses ok. It then saves
 * the bitmap the widget shows to a PNG, or prints the error text when the widget shows no image.
 */
package com.velnelin.photo_widget_7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        // The path is resolved against the working directory, and photo.png is used when -Dimage
        // is not given.
        File image = new File(System.getProperty("image", "photo.png")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(AppWidgetProviderMy.class, R.layout.widget);

        // The document picker hands back a content Uri served from the image file.
        Activity configure = TestImages.configure(widgetId);
        // The file is read once and its bytes are served, so the app only ever sees a content uri.
        TestImages.pick(configure, TestImages.serve(image.getName(), Files.readAllBytes(image.toPath())));
        configure.findViewById(R.id.ok).performClick();
        // Idling runs the work that ok posted, including the widget update, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(manager).getViewFor(widgetId);
        ImageView imageView = widget.findViewById(R.id.image);
        // A BitmapDrawable is present only when an image was drawn; otherwise the error TextView
        // holds what the widget shows.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // The path is relative, so the target directory must already exist in the working
            // directory.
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
