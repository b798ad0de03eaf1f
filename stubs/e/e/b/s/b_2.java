// Stand-in for a tracing library's binary propagation format; b_3 is its no-op form.
package e.e.b.s;

public abstract class b_2 {
    public static final class b_3 extends b_2 {
        public b_3(Object unused) {
        }
    }
}
