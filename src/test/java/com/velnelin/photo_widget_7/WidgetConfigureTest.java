/*
 * Runs WidgetConfigure through Robolectric. The tests check that it opens on a widget's saved
 * settings, handles picking, permission prompts, appearance controls and the border colour picker,
 * and that ok saves the settings and updates the widget. A shadow of the ads SDK's InterstitialAd
 * counts loads and shows, so the ad's lifecycle can be checked without a network.
 */
package com.velnelin.photo_widget_7;

import static com.velnelin.photo_widget_7.TestImages.configure;
import static com.velnelin.photo_widget_7.TestImages.pick;
import static com.velnelin.photo_widget_7.TestImages.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.widget.core.WidgetSettings;
import shared.image.tools.ImageLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ColorFilter tint(Activity activity) {
        // The tint sits as a colour filter on the button's first, left compound drawable.
        return ((Button) activity.findViewById(R.id.border_color)).getCompoundDrawables()[0].getColorFilter();
    }

    @Test
    public void opensOnTheWidgetsSavedSettings() {
        WidgetSettings saved = new WidgetSettings();
        saved.load(app, "5");
        saved.opacity = 200;
        saved.rotation = 2;
        saved.border = true;
        saved.borderWidth = 4;
        saved.borderColor = 0xff00ff00;
        saved.imagePath = png("saved.png", 8, 8, 0xffff0000, 0xffff0000).toString();
        saved.save(app, "5");

        // The screen opens for id 5 and reads the settings saved just above.
        WidgetConfigure activity = configure(5);

        // The slider shows opacity minus 128, so 200 becomes 72; test 785 shows the reverse, where
        // 10 becomes 138.
        assertEquals(72, ((SeekBar) activity.findViewById(R.id.opaque)).getProgress());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.border)).isChecked());
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.border_width)).getProgress());
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), tint(activity));
        // The saved image is decoded as soon as the screen opens, which is why ok is already
        // enabled.
        assertNotNull(WidgetConfigure.cachedImage);
        assertTrue(activity.findViewById(R.id.ok).isEnabled());
    }

    @Test
    public void withoutAWidgetIdItCancels() {
        Activity activity = Robolectric.buildActivity(WidgetConfigure.class, new Intent()).setup().get();
        // Without EXTRA_APPWIDGET_ID the screen finishes at once with RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPickedPhotoResetsTheCropAndIsDrawn() {
        WidgetConfigure activity = configure(6);
        assertFalse(activity.findViewById(R.id.cut).isEnabled());
        activity.preview.settings.left = 0.4f;

        ShadowActivity.IntentForResult picker = pick(activity, png("p.png", 20, 20, 0xff0000ff, 0xff0000ff));

        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A new pick resets the crop, so the earlier left of 0.4 is gone.
        assertEquals(0f, activity.preview.settings.left, 0f);
        assertTrue(activity.findViewById(R.id.cut).isEnabled());
        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        activity.preview.draw(new Canvas(shown));
        // The 20x20 blue image drawn into a 40x40 canvas is blue at the centre.
        assertEquals(0xff0000ff, shown.getPixel(20, 20));
    }

    @Test
    public void anUndecodablePickLeavesTheControlsOff() {
        WidgetConfigure activity = configure(6);
        pick(activity, TestImages.serve("bad.png", "not an image".getBytes()));
        assertNull(WidgetConfigure.cachedImage);
        assertFalse(activity.findViewById(R.id.cut).isEnabled());
        // A failed decode leaves cachedImage null and keeps both cut and ok disabled.
        assertFalse(activity.findViewById(R.id.ok).isEnabled());
    }

    @Test
    public void withoutReadPermissionItAsksInsteadOfOpeningThePicker() {
        WidgetConfigure activity = configure(6);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.select_image).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A permission request is made with request code 1, and whatever was started is not the
        // document picker.
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity = configure(6);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.select_image).performClick();
        // When a rationale should be shown, a dialog with the rationale text appears first and
        // nothing is requested yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is posted, so the looper is idled after the positive button before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void appearanceControlsChangeTheSettings() {
        WidgetConfigure activity = configure(6);
        pick(activity, png("p.png", 20, 20, 0xff0000ff, 0xff0000ff));

        ((SeekBar) activity.findViewById(R.id.opaque)).setProgress(10);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        ((SeekBar) activity.findViewById(R.id.border_width)).setProgress(7);
        // The spinner reports its selection through the main looper, so it is idled before the
        // settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(138, activity.preview.settings.opacity);
        assertEquals(1, activity.preview.settings.rotation);
        assertEquals(7, activity.preview.settings.borderWidth);

        // The colour button stays disabled until the border checkbox is ticked.
        assertFalse(activity.findViewById(R.id.border_color).isEnabled());
        activity.findViewById(R.id.border).performClick();
        assertTrue(activity.preview.settings.border);
        assertTrue(activity.findViewById(R.id.border_color).isEnabled());
        assertTrue(activity.findViewById(R.id.border_width).isEnabled());
    }

    @Test
    public void theColourPickersOkSetsTheBorderColourAndTintsTheIcon() {
        WidgetConfigure activity = configure(6);
        activity.findViewById(R.id.border_color).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first preset is red.
        dialog.findViewById(999).performClick();
        // Id 999 is the first, red preset; idling lets the dialog apply it before ok is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xffff0000, activity.preview.settings.borderColor);
        // Ok sets the border colour and also tints the button's icon with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), tint(activity));
    }

    @Test
    public void okWithoutAnImageOnlyShowsAToast() {
        WidgetConfigure activity = configure(6);
        activity.findViewById(R.id.ok).setEnabled(true);
        // Ok is forced on with no image loaded, so the only result is the empty_image toast.
        activity.findViewById(R.id.ok).performClick();
        assertEquals(app.getString(R.string.empty_image), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void okSavesTheWidgetAndUpdatesIt() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A real widget is created so the update that ok starts has views to record.
        int widgetId = shadowOf(manager).createWidget(AppWidgetProviderMy.class, R.layout.widget);
        WidgetConfigure activity = configure(widgetId);
        Uri uri = png("p.png", 20, 20, 0xff0000ff, 0xff0000ff);
        pick(activity, uri);
        activity.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Ok takes a persistable read permission on the picked uri.
        assertEquals(uri, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("path_" + widgetId, ""));
        // The path is stored under "path_" plus the id, and also under the bare "path_" key.
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("path_", ""));
        // An empty error text shows the widget was updated with the image.
        assertEquals("", AppWidgetProviderMyTest.errorText(widgetId));
    }

    /** Counts the interstitial's loads and shows; the ads SDK serves none here. */
    @Implements(InterstitialAd.class)
    public static class CountingInterstitial {
        /**
         * Counters on the shadow let the test see calls that the real SDK would send to the
         * network.
         */
        int loads, shows;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }

        @Implementation
        protected void show() {
            shows++;
        }
    }

    @Test
    @Config(shadows = CountingInterstitial.class, instrumentedPackages = "com.google.android.gms.ads")
    public void theInterstitialLoadsShowsAtSaveAndReloads() {
        WidgetConfigure activity = configure(6);
        CountingInterstitial ad = Shadow.extract(ImageLoader.interstitialAd);
        assertEquals(app.getString(R.string.adUnitId_interstitial), ImageLoader.interstitialAd.getAdUnitId());
        // Opening the screen assigns ImageLoader.interstitialAd with the string resource's unit id
        // and loads it once.
        assertEquals(1, ad.loads);

        pick(activity, png("p.png", 20, 20, 0xff0000ff, 0xff0000ff));
        activity.findViewById(R.id.ok).performClick();
        // Ok shows the loaded interstitial once.
        assertEquals(1, ad.shows);

        ImageLoader.interstitialAd.getAdListener().onAdClosed();
        // Closing the ad through its listener starts another load, so an ad is ready for the next
        // save.
        assertEquals(2, ad.loads);
    }
}
