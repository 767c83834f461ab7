/*
 * Runs the configuration screen for one app widget. It reads the widget id from the launching
 * intent, loads that widget's WidgetSettings into the preview and binds each control to a field of
 * preview.settings, invalidating the preview after each change. Images come from the system picker
 * and crop bounds from SetCut, both through onActivityResult. The static cachedImage holds the
 * loaded bitmap and decides which controls are enabled. Confirming keeps read access to the image,
 * saves the settings and broadcasts an update to AppWidgetProviderMy.
 */
package com.velnelin.photo_widget_7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import app.widget.core.AdLoader;
import app.widget.core.ColorPickerDialog;
import app.widget.core.WidgetSettings;
import com.google.android.gms.ads.MobileAds;
import shared.image.tools.ImageLoader;

public class WidgetConfigure extends Activity {
    /**
     * Static, so it outlives this activity; onCreate and loadImage both recycle the old bitmap
     * before dropping or replacing it.
     */
    public static Bitmap cachedImage;
    public Preview preview;
    /**
     * Stays invalid when the launching intent carries no widget id, and onCreate then finishes the
     * activity.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public void updateBorderColorIcon() {
        int color = preview.settings.borderColor;
        final Button view = findViewById(R.id.border_color);
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) {
                // OR-ing in 0xff000000 forces full alpha so the icon shows the hue even for a
                // translucent borderColor, e.g. 0x40ff0000 tints as 0xffff0000; SRC_IN keeps the
                // drawable's shape and replaces its colors.
                drawable.setColorFilter(new PorterDuffColorFilter(0xff000000 | color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    public void refreshBorderControls() {
        // Only the color and width controls follow the border flag; the checkbox itself is not
        // touched here.
        findViewById(R.id.border_color).setEnabled(preview.settings.border);
        findViewById(R.id.border_width).setEnabled(preview.settings.border);
        findViewById(R.id.border_width_text).setEnabled(preview.settings.border);
        preview.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the image picker and 2 from SetCut, both started in onClick;
        // cancelled results are ignored and leave settings unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            WidgetSettings settings = preview.settings;
                            settings.imageUri = uri;
                            // A new image resets the crop to the full frame, 0 to 1 on both axes,
                            // before the bitmap is loaded.
                            settings.top = settings.left = 0;
                            settings.bottom = settings.right = 1;
                            loadImage();
                        }
                    }
                    break;
                }
                case 2: {
                    // These keys match the extras sent to SetCut in onClick; a missing extra falls
                    // back to the full-frame edge.
                    preview.settings.left = data.getFloatExtra("x0", 0);
                    preview.settings.top = data.getFloatExtra("y0", 0);
                    preview.settings.right = data.getFloatExtra("x1", 1);
                    preview.settings.bottom = data.getFloatExtra("y1", 1);
                    preview.invalidate();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure);
        // Set first so that any exit before OK reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        preview = findViewById(R.id.preview);
        if (cachedImage != null) {
            // The static bitmap can survive from an earlier configuration run, so it is released
            // before this widget's settings are loaded.
            cachedImage.recycle();
            cachedImage = null;
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        MobileAds.initialize(this, new AdLoader(this));
        // Settings are keyed by the widget id as a string, matching the first save in the OK
        // branch.
        preview.settings.load(this, widgetId + "");
        final SeekBar opacityBar = findViewById(R.id.opaque);
        // The seek bar holds opacity minus 128 and the listener adds 128 back, so progress 0 means
        // opacity 128 and progress 127 means 255.
        opacityBar.setProgress(preview.settings.opacity - 128);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                preview.settings.opacity = i + 128;
                preview.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Stays disabled until updateControlsEnabled finds a loaded bitmap.
        opacityBar.setEnabled(false);
        final SeekBar widthBar = findViewById(R.id.border_width);
        widthBar.setProgress(preview.settings.borderWidth);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                preview.settings.borderWidth = i;
                preview.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        widthBar.setEnabled(false);
        final CheckBox border = findViewById(R.id.border);
        border.setChecked(preview.settings.border);
        border.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preview.settings.border = b;
                refreshBorderControls();
            }
        });
        final Spinner spinner = findViewById(R.id.spinner);
        // Spinner position and rotation share one index, stored without conversion.
        spinner.setSelection(preview.settings.rotation);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                preview.settings.rotation = i;
                preview.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        updateBorderColorIcon();
        // imagePath holds the Uri string written by the OK branch, so a reopened widget reloads
        // its earlier image.
        preview.settings.imageUri = Uri.parse(preview.settings.imagePath);
        loadImage();
        updateControlsEnabled();
    }

    public void updateControlsEnabled() {
        // Every listed control, OK included, depends only on whether a bitmap is currently loaded.
        boolean enabled = cachedImage != null;
        findViewById(R.id.cut).setEnabled(enabled);
        findViewById(R.id.opaque).setEnabled(enabled);
        findViewById(R.id.opaque_text).setEnabled(enabled);
        findViewById(R.id.rotate_text).setEnabled(enabled);
        findViewById(R.id.spinner).setEnabled(enabled);
        findViewById(R.id.border).setEnabled(enabled);
        findViewById(R.id.border_color).setEnabled(enabled);
        findViewById(R.id.border_width).setEnabled(enabled);
        findViewById(R.id.border_width_text).setEnabled(enabled);
        findViewById(R.id.ok).setEnabled(enabled);
    }

    public void loadImage() {
        if (preview.settings.imageUri != null) {
            if (cachedImage != null) {
                // The old bitmap is recycled before it is replaced. The controls are enabled only
                // if the new load produced a bitmap, and refreshBorderControls runs afterwards so
                // the border controls follow the border flag.
                cachedImage.recycle();
            }
            cachedImage = ImageLoader.loadBitmap(this, preview.settings.imageUri);
            updateControlsEnabled();
            refreshBorderControls();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_image:
                // From API 23, reading storage needs a runtime grant. Without it, this click only
                // asks for permission, showing a rationale first when the system advises one, and
                // then returns, so the picker opens on a later click once the permission is held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.rationale)
                                    .setPositiveButton(R.string.open_system_dialog, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                        return;
                    }
                }
                Intent intent = new Intent();
                // ACTION_OPEN_DOCUMENT with the persistable flag lets the grant be kept after this
                // activity ends; older versions fall back to ACTION_GET_CONTENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                } else {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
                break;
            case R.id.ok: {
                // Without a loaded bitmap nothing is saved and the activity stays open.
                if (cachedImage == null) {
                    Toast.makeText(this, R.string.empty_image, Toast.LENGTH_LONG).show();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The persisted grants are searched by Uri equality, and the permission is
                    // taken only when none matches.
                    boolean persistableUriPermissionExist = false;
                    ContentResolver contentResolver = getContentResolver();
                    for (UriPermission uriPermission : contentResolver.getPersistedUriPermissions()) {
                        if (uriPermission.getUri().equals(preview.settings.imageUri)) {
                            persistableUriPermissionExist = true;
                        }
                    }
                    if (!persistableUriPermissionExist) {
                        contentResolver.takePersistableUriPermission(preview.settings.imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // The result carries the widget id, as the widget host expects from a
                // configuration activity.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                preview.settings.imagePath = preview.settings.imageUri.toString();
                // Saved twice: under the widget id for this widget, and under the key that
                // ViewImage loads in its constructor.
                preview.settings.save(this, widgetId + "");
                preview.settings.save(this, "");
                ImageLoader.release();
                // The explicit broadcast delivers an update for just this widget id to
                // AppWidgetProviderMy once the settings are saved.
                Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, AppWidgetProviderMy.class);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                sendBroadcast(updateIntent);
                finish();
                break;
            }
            case R.id.border_color: {
                final ColorPickerDialog dialog = new ColorPickerDialog(this, preview.settings.borderColor, getString(R.string.border_color));
                // Only this positive-button listener copies the picked color into settings, then
                // retints the icon and redraws the preview.
                dialog.dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preview.settings.borderColor = dialog.currentColor();
                        updateBorderColorIcon();
                        preview.invalidate();
                    }
                });
                dialog.dialogBuilder.show();
                break;
            }
            case R.id.cut:
                // SetCut receives the current crop under x0, x1, y0 and y1, and the handler for
                // request code 2 reads the same keys back.
                Intent cutIntent = new Intent(this, SetCut.class);
                cutIntent.putExtra("x0", preview.settings.left);
                cutIntent.putExtra("x1", preview.settings.right);
                cutIntent.putExtra("y0", preview.settings.top);
                cutIntent.putExtra("y1", preview.settings.bottom);
                startActivityForResult(cutIntent, 2);
                break;
        }
    }
}
