/*
 * Turns a content Uri into a Bitmap in two decode passes: the first reads only the bounds to
 * choose a power-of-two sample size, and the second decodes at that size. It also keeps one
 * process-wide interstitial, which release shows once it has been set.
 */
package shared.image.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.InputStream;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Decodes the chosen image and holds the interstitial ad that AdLoader creates.
 */
public class ImageLoader {
    /**
     * Static, so every caller in the process shares one ad; it is null until assigned, and release
     * checks for that.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Decodes the image at uri, halving it until it has no more pixels than the screen, so that a
     * RemoteViews accepts it. Gives null when the uri cannot be opened or decoded.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // When BitmapFactory cannot read a header it leaves the bounds at -1, so bytes that
            // are not an image end here with null.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            long screen = (long) metrics.widthPixels * metrics.heightPixels;
            options.inSampleSize = 1;
            // The pixel counts are longs so the products cannot overflow an int. For example, a
            // 1000x1000 image on a 320x470 screen (150400 pixels) is too large at sample 1 and at
            // sample 2 (601600). At 4 the limit is 2406400, so decoding gives 250x250.
            while ((long) options.outWidth * options.outHeight
                    > screen * options.inSampleSize * options.inSampleSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // A new stream is opened because the bounds pass has already read and closed the first
            // one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows the interstitial, when there is one. */
    public static void release() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }
}
