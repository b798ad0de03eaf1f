// Stand-in for a tracing library's context: an immutable context whose entries live in a c_2 map;
// keys are made with a(name).
package e.c;

public class b_2 {
    public final b_2 c;
    public final c_2 d;

    public b_2(b_2 parent, c_2 entries) {
        this.c = parent;
        this.d = entries;
    }

    public static <T> d_2<T> a(String name) {
        return new d_2<>(name);
    }

    public static final class d_2<T> {
        public final String a;

        d_2(String name) {
            this.a = name;
        }

        /** The value stored under this key in the context, or null. */
        @SuppressWarnings("unchecked")
        public T a(b_2 context) {
            return (T) context.d.a(this);
        }
    }
}
