// Stand-in for the ad SDK (an ad service, not rebuilt here): just the members the app calls.
package b.b.b.a.a;

/** An ad request. */
public class d {
    public static class a_2 {
        public d a() {
            return new d();
        }
    }
}
