// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.f.a;

import android.content.Context;

import b.b.b.a.a.q.b_2;
import b.b.b.a.a.q.c;

/** The SDK's entry point: initialising completes at once. */
public class s42 {
    private static final s42 instance = new s42();

    public static s42 a() {
        return instance;
    }

    public void a(Context context, String appId, c listener) {
        listener.a(new b_2());
    }
}
