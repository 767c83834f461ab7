package app.widget.core;

import shared.image.tools.ImageLoader;

import android.content.Context;

import b.b.b.a.a.d;
import b.b.b.a.a.h;

import com.velnelin.photo_widget_7.R;

/**
 * Handles callback a of interface c by creating a new interstitial and storing it in the static
 * ImageLoader.interstitialAd, which replaces any earlier instance.
 */
public final class AdLoader implements b.b.b.a.a.q.c {

    public final Context context;

    public AdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void a(b.b.b.a.a.q.b_2 status) {
        ImageLoader.interstitialAd = new h(context);
        if(null != ImageLoader.interstitialAd) {
            ImageLoader.interstitialAd.a(context.getString(R.string.adUnitId_interstitial));
            ImageLoader.interstitialAd.a(new d.a_2().a());

            // reload the interstitial once the current one is done
            ImageLoader.interstitialAd.a(new b.b.b.a.a.b_2() {
                @Override
                public void a() {
                    // This reads the static field when the callback fires, so it acts on whichever
                    // instance is current then.
                    ImageLoader.interstitialAd.a(new d.a_2().a());
                }
            });
        }
    }
}
