package app.widget.core;

import shared.image.tools.ImageLoader;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.velnelin.photo_widget_7.R;

/**
 * Once the ads SDK has initialised, creates a new interstitial and stores it in the static
 * ImageLoader.interstitialAd, which replaces any earlier instance.
 */
public final class AdLoader implements OnInitializationCompleteListener {

    public final Context context;

    public AdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        ImageLoader.interstitialAd = new InterstitialAd(context);
        if(null != ImageLoader.interstitialAd) {
            ImageLoader.interstitialAd.setAdUnitId(context.getString(R.string.adUnitId_interstitial));
            ImageLoader.interstitialAd.loadAd(new AdRequest.Builder().build());

            // reload the interstitial once the current one is done
            ImageLoader.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // This reads the static field when the callback fires, so it acts on whichever
                    // instance is current then.
                    ImageLoader.interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }
}
