// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.a.q;

/** Initialisation status. */
public class b_2 {
}
