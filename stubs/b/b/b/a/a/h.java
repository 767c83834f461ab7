// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.a;

import android.content.Context;

/**
 * An interstitial ad. A loaded ad that is shown has no screen here, so it closes at once and
 * tells the listener.
 */
public class h {
    public String unitId;
    public boolean loaded;
    public int loads;
    private b_2 listener;

    public h(Context context) {
    }

    public void a(String unitId) {
        this.unitId = unitId;
    }

    public void a(d request) {
        loaded = true;
        loads++;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Shows the loaded ad, if any. */
    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.a();
        }
    }
}
