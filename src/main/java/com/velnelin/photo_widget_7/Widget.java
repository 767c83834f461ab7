/*
 * Shows a picture chosen by content URI in each instance of this home-screen widget, and cleans up
 * after instances that are removed. onUpdate loads each instance's WidgetSettings, keyed by its id
 * as a string. It checks that a read grant for the image URI is still held, draws the image into a
 * new bitmap sized by toRect, and sets that bitmap with a tap action that opens the image in a
 * viewer. Any failure along that path shows an error text instead. onDeleted releases the
 * persisted grant only when no other instance of this provider shows the same path, then removes
 * the instance's preference keys.
 */
package com.velnelin.photo_widget_7;

import shared.image.tools.ImageLoader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.widget.core.WidgetSettings;

import java.util.List;

public class Widget extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);

        for (int id : ids) {
            WidgetSettings options = new WidgetSettings();
            options.load(context, id + "");

            boolean stillShown = false;
            // Persisted URI permissions exist from KitKat onward, so on older versions no grant is
            // released.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // The component is built from the fixed package and this class, so only this
                // provider's instances are compared.
                int[] widgetIds = manager.getAppWidgetIds(new ComponentName("com.velnelin.photo_widget_7", Widget.class.getName()));

                // keep the permission if another widget still shows the same image
                for (int widgetId : widgetIds) {
                    if (widgetId == id) continue;

                    WidgetSettings opt = new WidgetSettings();
                    opt.load(context, widgetId + "");
                    // Paths are compared as exact strings, so two spellings of the same URI count
                    // as different images.
                    if (options.imagePath.equals(opt.imagePath)) {
                        stillShown = true;
                        break;
                    }
                }

                if (!stillShown) {
                    Uri myUri = Uri.parse(options.imagePath);
                    ContentResolver cr = context.getContentResolver();
                    List<UriPermission> uriList = cr.getPersistedUriPermissions();
                    // A SecurityException from the release is swallowed so that the preference
                    // cleanup below still runs.
                    for (UriPermission u : uriList)
                        if (u.getUri().equals(myUri))
                            try {
                                cr.releasePersistableUriPermission(myUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException ignored) {
                            }
                }
            }

            // remove preferences
            String idStr = id + "";
            // Each key is a prefix followed by the decimal id, so for id 12 the keys are "x012",
            // "border12" and "path_12".
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
            ed.remove("opaque" + idStr);
            ed.remove("border_color" + idStr);
            ed.remove("border_width" + idStr);
            ed.remove("rotate" + idStr);
            ed.remove("border" + idStr);
            ed.remove("x0" + idStr);
            ed.remove("x1" + idStr);
            ed.remove("y0" + idStr);
            ed.remove("y1" + idStr);
            ed.remove("path_" + idStr);
            ed.apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        super.onUpdate(context, manager, ids);

        for (int i = 0; i < ids.length; i++) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);

            boolean ok = false;

            WidgetSettings options = new WidgetSettings();
            options.load(context, ids[i] + "");

            // An empty path means no image was chosen, and the instance goes straight to the error
            // view.
            if (options.imagePath.length() > 0) {

                Uri uri = Uri.parse(options.imagePath);

                // Before KitKat there are no persisted grants to check, so access is assumed.
                boolean uriPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
                if (!uriPermission) {
                    ContentResolver cr = context.getContentResolver();
                    List<UriPermission> uriList = cr.getPersistedUriPermissions();
                    for (UriPermission u : uriList) {
                        if (u.getUri().equals(uri)) {
                            uriPermission = true;
                            break;
                        }
                    }
                }

                if (uriPermission) {

                    final Bitmap bitmap = ImageLoader.loadBitmap(context, uri);
                    if (bitmap != null) {
                        // The rectangle from the settings sets the size of the rendered bitmap,
                        // which may differ from the source bitmap's size.
                        final Rect r = options.toRect(bitmap.getWidth(), bitmap.getHeight());
                        try {
                            // An OutOfMemoryError while allocating or drawing leaves ok false, so
                            // the error view is shown instead of crashing the update.
                            final Bitmap result = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                            Preview.drawImage(new Canvas(result), bitmap, options);
                            bitmap.recycle();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "image/*");
                            PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, 0);

                            view.setOnClickPendingIntent(R.id.image, clickIntent);

                            view.setImageViewBitmap(R.id.image, result);
                            view.setTextViewText(R.id.error, "");
                            try {
                                // If the update is rejected with IllegalArgumentException, ok
                                // stays false and the error layout is sent instead.
                                manager.updateAppWidget(ids[i], view);
                                ok = true;
                            } catch (IllegalArgumentException ignored) {
                            }
                        } catch (OutOfMemoryError ignored) {
                        }
                    }
                }
            }

            if (!ok) {
                // A fresh RemoteViews is built so that no bitmap or tap action from the failed
                // attempt carries over into the error view.
                view = new RemoteViews(context.getPackageName(), R.layout.widget);
                view.setTextViewText(R.id.error, context.getString(R.string.error));
                manager.updateAppWidget(ids[i], view);
            }
        }
    }
}
