/*
 * Abstract base with a single nested final subclass, b_2, which holds one preset field.
 */
package e.e.b.s;

public abstract class a_2 {

    public static final class b_2 extends a_2 {

        public final e.e.b.s.b_2 a = new e.e.b.s.b_2.b_3(null);

        public b_2() {
        }
    }
}
