// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.a.q;

/** Listener told when the SDK has been initialised. */
public interface c {
    void a(b_2 status);
}
