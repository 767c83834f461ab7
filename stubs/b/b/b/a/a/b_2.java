// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.a;

/** Interstitial listener; a() is called when the shown ad closes. */
public abstract class b_2 {
    public void a() {
    }
}
