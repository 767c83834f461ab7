/*
 * Drives the colour picker dialog in Robolectric by clicking its child views by id and reading the
 * colours back. A preset sets the current colour, the label background and the gradient row built
 * around that colour. A gradient cell only sets the current colour and leaves the row as it was.
 */
package app.widget.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerDialogTest {
    private static void click(ColorPickerDialog dialog, int id) {
        // Idling the main looper for a second lets the work that a click posts run before the test
        // asserts.
        dialog.dialogView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int gradientCell(ColorPickerDialog dialog, int index) {
        // Gradient cells have ids 1000 plus their index, and each one shows its colour as decimal
        // int text, which is parsed back here.
        return Integer.parseInt(((TextView) dialog.dialogView.findViewById(1000 + index)).getText().toString());
    }

    @Test
    public void aPresetRebuildsTheGradientAndAGradientCellOnlyMovesTheSliders() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog starts from opaque black with an empty title, so the yellow seen afterwards
        // can only come from the preset.
        ColorPickerDialog dialog = new ColorPickerDialog(activity, 0xff000000, "");

        // Preset 2, yellow.
        click(dialog, 997);
        assertEquals(0xffffff00, dialog.currentColor());
        assertEquals(0xffffff00, ((ColorDrawable) dialog.colorLabel.getBackground()).getColor());
        // The middle cell of the black, colour, white row holds the colour itself.
        assertEquals(0xffffff00, gradientCell(dialog, 6));

        // The gradient's first, darkest cell.
        int dark = gradientCell(dialog, 0);
        click(dialog, 1000);
        // Picking a cell changes the current colour, but cell 6 still holds yellow, so the row was
        // not rebuilt from the new colour.
        assertEquals(dark, dialog.currentColor());
        assertEquals(0xffffff00, gradientCell(dialog, 6));
    }
}
