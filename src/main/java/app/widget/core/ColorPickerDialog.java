/*
 * Builds a colour picker from three seek bars, a sample label, a row of preset swatches and a row
 * of gradient shades. Every swatch and shade keeps its colour as decimal text, which onClick reads
 * back and hands to animateToColor to slide the bars; any bar change repaints the label. Clicking
 * a preset also runs fillGradientViews, which rebuilds the shade row and cross-fades the old
 * shades out. The constructor creates every view the other methods look up by id, so it must run
 * first.
 */
package app.widget.core;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnelin.photo_widget_7.R;

public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    public TextView colorLabel;
    public View dialogView;
    public AlertDialog.Builder dialogBuilder;

    /**
     * Colours as 0xRRGGBB without an alpha byte; callers OR in 0xff000000 before painting. The
     * count, 13, also sets the shade cells and the sampled bitmap's width.
     */
    public static final int[] PRESET_COLORS = new int[]{
            0xff0000,
            0xff8000,
            0xffff00,
            0x80ff00,
            0x00ff00,
            0x00ff80,
            0x00ffff,
            0x0080ff,
            0x0000ff,
            0x8000ff,
            0xff00ff,
            0xff0080,
            0x808080,
    };

    public ColorPickerDialog(Activity activity, int color, String title) {
        dialogBuilder = new AlertDialog.Builder(activity);

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.pref_color, null);
        redSeekBar = dialogView.findViewById(R.id.seekBarR);
        greenSeekBar = dialogView.findViewById(R.id.seekBarG);
        blueSeekBar = dialogView.findViewById(R.id.seekBarB);
        colorLabel = dialogView.findViewById(R.id.textView);

        animateToColor(color);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);

        DisplayMetrics displaymetrics = dialogView.getResources().getDisplayMetrics();
        // Cell height is a fifteenth of the shorter screen side, e.g. 72 px on 1080 × 1920; shades
        // get two thirds, 48 px.
        int height = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) / 15;

        LinearLayout layout = dialogView.findViewById(R.id.preset);
        LinearLayout gradient = dialogView.findViewById(R.id.gradient);
        // Zero-width cells with equal weight 1 split each row evenly; the 1 px left margin leaves
        // a gap between cells.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        FrameLayout.LayoutParams gradientParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(1, 0, 0, 0);

        for (int i = 0; i < PRESET_COLORS.length; i++) {
            TextView view = new TextView(dialogView.getContext());
            view.setHeight(height);
            view.setWidth(0);
            view.setBackgroundColor(0xff000000 | PRESET_COLORS[i]);
            view.setTextColor(PRESET_COLORS[i]);
            // The text stores the colour as a decimal int, which onClick and fillGradientViews
            // read back. The text colour matches the background, so it does not show.
            view.setText("" + PRESET_COLORS[i]);
            // Preset ids run from 999 down to 987, all below 1000, which is how onClick tells them
            // from shades (1000 to 1012); overlays take 2000 to 2012.
            view.setId(1000 - i - 1);
            view.setOnClickListener(this);
            layout.addView(view, layoutParams);

            FrameLayout fl = new FrameLayout(dialogView.getContext());

            view = new TextView(dialogView.getContext());
            view.setHeight(height * 2 / 3);
            view.setWidth(0);
            view.setId(i + 1000);
            view.setOnClickListener(this);

            TextView overlay = new TextView(dialogView.getContext());
            overlay.setHeight(height * 2 / 3);
            overlay.setWidth(0);
            overlay.setId(i + 2000);
            overlay.setVisibility(View.INVISIBLE);

            fl.addView(view, gradientParams);
            fl.addView(overlay, gradientParams);
            gradient.addView(fl, layoutParams);
        }
        // Shades have no text yet, so this first pass fades from colour 0, which is fully
        // transparent.
        fillGradientViews(dialogView, PRESET_COLORS[0]);

        dialogBuilder.setView(dialogView)
                .setTitle(title)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
    }

    /**
     * Alpha is fixed at 255; bars at 255, 128, 0 give 0xffff8000.
     */
    public int currentColor() {
        return
                Color.argb(
                        255,
                        redSeekBar.getProgress(),
                        greenSeekBar.getProgress(),
                        blueSeekBar.getProgress()
                );
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        colorLabel.setBackgroundColor(currentColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Three separate 500 ms animators each start from their bar's current position; only the red,
     * green and blue bytes of color are used, so alpha-less presets and opaque shades both work.
     */
    public void animateToColor(int color) {
        ValueAnimator animator = ValueAnimator.ofInt(redSeekBar.getProgress(), Color.red(color));
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                redSeekBar.setProgress((int) animation.getAnimatedValue());
            }
        });
        animator.start();

        animator = ValueAnimator.ofInt(greenSeekBar.getProgress(), Color.green(color));
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                greenSeekBar.setProgress((int) animation.getAnimatedValue());
            }
        });
        animator.start();

        animator = ValueAnimator.ofInt(blueSeekBar.getProgress(), Color.blue(color));
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                blueSeekBar.setProgress((int) animation.getAnimatedValue());
            }
        });

        animator.start();
    }

    /**
     * view must be set before the animation starts; it is shown while the fade runs and hidden
     * after.
     */
    public class FadeAnimationListener implements Animation.AnimationListener {
        public View view;

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Samples a black → colour → white gradient in a 13 × 1 bitmap, one pixel per shade, so the
     * middle shade is near the colour and the ends near black and white. Each shade's old text is
     * its previous colour, painted on the overlay that fades out over 500 ms above the new one.
     */
    public void fillGradientViews(View view, int color) {
        int gradientColor = 0xff000000 | color;
        Bitmap bitmap = Bitmap.createBitmap(PRESET_COLORS.length, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        LinearGradient shader = new LinearGradient(0, 0, bitmap.getWidth(), 0,
                new int[]{Color.BLACK, gradientColor, Color.WHITE}, null,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawPaint(paint);

        for (int i = 0; i < PRESET_COLORS.length; i++) {
            int pixel = bitmap.getPixel(i, 0);
            // For a grey input, with equal red, green and blue, the end shades are pinned to exact
            // black and white.
            if ((Color.blue(gradientColor) == Color.red(gradientColor)) &&
                    (Color.blue(gradientColor) == Color.green(gradientColor))) {
                if (i == 0) {
                    pixel = Color.BLACK;
                }

                else if (i == PRESET_COLORS.length - 1) {
                    pixel = Color.WHITE;
                }
            }

            TextView v = view.findViewById(i + 1000);
            String c = v.getText().toString();
            // Never-filled shades have empty text; "0" gives a transparent overlay.
            if (c.length() == 0) {
                c = "0";
            }

            // Opaque colours are negative ints, e.g. black is -16777216, which parseInt accepts.
            int d = Integer.parseInt(c);

            v.setBackgroundColor(pixel);
            v.setTextColor(pixel);
            v.setText("" + pixel);

            v = view.findViewById(i + 2000);
            v.setBackgroundColor(d);
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(500);

            FadeAnimationListener l = new FadeAnimationListener();
            l.view = v;
            animation.setAnimationListener(l);
            v.startAnimation(animation);
        }
    }

    @Override
    public void onClick(View view) {
        TextView textView = (TextView) view;
        int color = Integer.parseInt(textView.getText().toString());
        animateToColor(color);
        int id = textView.getId();
        // Only presets rebuild the shade row; clicking a shade just moves the bars.
        if (id < 1000) {
            fillGradientViews(dialogView, color);
        }

    }
}
