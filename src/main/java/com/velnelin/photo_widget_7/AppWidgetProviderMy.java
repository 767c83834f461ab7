/*
 * Redraws each home-screen widget from its saved settings and clears storage when widgets go.
 * onUpdate loads a widget's WidgetSettings, checks on KitKat and later that a persisted read grant
 * covers its image URI, then crops, rotates and scales the bitmap through Preview.drawImage and
 * sends it with a tap intent that opens the image; any failure shows an error text. onDeleted
 * releases persisted grants that no stored path names, then removes the deleted widgets' settings
 * keys.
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
import android.util.Log;
import android.widget.RemoteViews;

import app.widget.core.WidgetSettings;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetProviderMy extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
        // Persisted URI grants exist only from KitKat; earlier releases only remove keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ArrayList<String> occupied = new ArrayList<>();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName("com.velnelin.photo_widget_7", AppWidgetProviderMy.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // A widget without an image adds the empty string, which matches no URI.
            for (int id : appWidgetIds) {
                WidgetSettings ini = new WidgetSettings();
                ini.load(context, "" + id);
                if (!occupied.contains(ini.imagePath)) {
                    occupied.add(ini.imagePath);
                    Log.d("PW7", "ini.path " + ini.imagePath);
                }
            }
            ContentResolver contentResolver = context.getContentResolver();
            List<UriPermission> permList = contentResolver.getPersistedUriPermissions();
            for (UriPermission perm : permList) {
                // The stored path is compared with Uri.toString(), so a grant is kept only on an
                // exact string match.
                if (!occupied.contains(perm.getUri().toString())) {
                    // A SecurityException on one URI is ignored so the rest of the list is still
                    // processed.
                    try {
                        contentResolver.releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.d("PW7", "release " + perm.getUri());
                    } catch (SecurityException e) {
                        // do nothing
                    }
                }
            }
        }
        // These are the keys WidgetSettings.save writes; a key added there must be removed here
        // too.
        for (int i : ids) {
            String id = i + "";
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove("opaque" + id);
            editor.remove("border_color" + id);
            editor.remove("border_width" + id);
            editor.remove("rotate" + id);
            editor.remove("border" + id);
            editor.remove("x0" + id);
            editor.remove("x1" + id);
            editor.remove("y0" + id);
            editor.remove("y1" + id);

            editor.remove("path_" + id);

            editor.apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        super.onUpdate(context, appWidgetManager, ids);

        for (int i = 0; i < ids.length; i++) {
            // ok turns true only after updateAppWidget succeeds; no path, no grant, no bitmap or
            // running out of memory all lead to the error view.
            boolean ok = false;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetSettings ini = new WidgetSettings();
            ini.load(context, "" + ids[i]);

            if (ini.imagePath.length() > 0) {
                Uri uri = Uri.parse(ini.imagePath);

                boolean granted = true;
                // Before KitKat granted stays true and the image loads unchecked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    granted = false;
                    ContentResolver contentResolver = context.getContentResolver();
                    List<UriPermission> permList = contentResolver.getPersistedUriPermissions();
                    for (UriPermission perm : permList) {
                        if (perm.getUri().equals(uri)) {
                            granted = true;
                            break;
                        }
                    }
                }

                if (granted) {
                    Bitmap img = ImageLoader.loadBitmap(context, uri);
                    if (null != img) {
                        try {

                            // The output bitmap keeps the crop's size even when rotated; drawImage
                            // fits the turned image inside, e.g. a rotated 400 × 300 crop is drawn
                            // as 225 × 300, centred.
                            Rect srcRect = ini.toRect(img.getWidth(), img.getHeight());

                            Bitmap scaledImage = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);

                            Preview.drawImage(new Canvas(scaledImage), img, ini);
                            // The source is freed once drawn; only scaledImage goes into the
                            // RemoteViews.
                            img.recycle();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "image/*");
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.image, pendingIntent);

                            remoteViews.setImageViewBitmap(R.id.image, scaledImage);

                            // Clears an error text left by an earlier failed update.
                            remoteViews.setTextViewText(R.id.error, "");


                            try {
                                appWidgetManager.updateAppWidget(ids[i], remoteViews);
                                ok = true;
                            } catch (IllegalArgumentException e) {

                            }
                        } catch (OutOfMemoryError f) {

                        }
                    }
                }
            }
            // If updateAppWidget throws IllegalArgumentException or memory runs out, ok stays
            // false and this error path runs. It sends fresh views, without the refused bitmap.
            if (!ok) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                remoteViews.setTextViewText(R.id.error, context.getString(R.string.error));
                appWidgetManager.updateAppWidget(ids[i], remoteViews);

            }
        }
    }

}
