/*
 * Lets the user pick an image crop on the view with id image: it starts from the x0, x1, y0, y1
 * fractions in the intent, the cancel menu item resets them to the whole image, and OK returns
 * them under the same keys with RESULT_OK.
 */
package com.velnelin.photo_widget_7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class SetCut extends Activity {
    public ViewImage imageView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.cancel) {
            imageView.settings.left = 0;
            imageView.settings.top = 0;
            imageView.settings.right = 1;
            imageView.settings.bottom = 1;
            // Only the crop is reset and redrawn; the activity stays open.
            imageView.invalidate();
        }
        return true;
    }

    /**
     * Only the OK button acts; the result carries the edited fractions and the activity closes.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
            Intent intent = new Intent();
            intent.putExtra("x0", imageView.settings.left);
            intent.putExtra("y0", imageView.settings.top);
            intent.putExtra("x1", imageView.settings.right);
            intent.putExtra("y1", imageView.settings.bottom);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_cut);
        imageView = findViewById(R.id.image);
        // Missing extras fall back to the whole image, 0 to 1 on each axis.
        imageView.settings.left = getIntent().getFloatExtra("x0", 0.0f);
        imageView.settings.right = getIntent().getFloatExtra("x1", 1.0f);
        imageView.settings.top = getIntent().getFloatExtra("y0", 0.0f);
        imageView.settings.bottom = getIntent().getFloatExtra("y1", 1.0f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cut, menu);
        return true;
    }
}
