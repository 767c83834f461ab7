/*
 * Checks that WidgetSettings are saved and loaded per widget id, so an id that was never saved
 * loads the defaults. It also checks that toRect scales the fractional crop to an image's pixel
 * size.
 */
package app.widget.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreKeptPerIdWithDefaults() {
        WidgetSettings saved = new WidgetSettings();
        saved.opacity = 130;
        saved.border = true;
        saved.borderColor = 0xff112233;
        saved.borderWidth = 9;
        saved.rotation = 2;
        saved.left = 0.1f;
        saved.top = 0.2f;
        saved.right = 0.7f;
        saved.bottom = 0.8f;
        saved.imagePath = "content://media/1";
        // The settings are stored under id "1" only, and the loads below show that they do not
        // reach id "2".
        saved.save(app, "1");

        WidgetSettings one = new WidgetSettings();
        one.load(app, "1");
        assertEquals("130 true ff112233 9 2 0.1 0.2 0.7 0.8 content://media/1", describe(one));
        WidgetSettings other = new WidgetSettings();
        other.load(app, "2");
        // These are the defaults for an unsaved id: opacity 255, no border, colour ff0080ff, width
        // 3, rotation 0, the full crop and an empty path.
        assertEquals("255 false ff0080ff 3 0 0.0 0.0 1.0 1.0 ", describe(other));
    }

    private static String describe(WidgetSettings s) {
        // Integer.toHexString drops leading zeros and float concatenation prints 0.1 as "0.1", so
        // the expected strings must match that formatting.
        return s.opacity + " " + s.border + " " + Integer.toHexString(s.borderColor) + " " + s.borderWidth + " "
                + s.rotation + " " + s.left + " " + s.top + " " + s.right + " " + s.bottom + " " + s.imagePath;
    }

    @Test
    public void toRectScalesTheCropToTheImage() {
        WidgetSettings settings = new WidgetSettings();
        settings.left = 0.25f;
        settings.top = 0.5f;
        settings.right = 0.75f;
        settings.bottom = 1;
        // Each fraction is multiplied by its side: 0.25*800=200, 0.5*600=300, 0.75*800=600 and
        // 1*600=600.
        assertEquals(new Rect(200, 300, 600, 600), settings.toRect(800, 600));
    }
}
