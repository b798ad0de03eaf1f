/*
 * Holds a static key named opencensus-trace-span-key and a helper that builds a new b_2 from the
 * given one, with the span stored under that key. A null context is rejected by requireNonNull.
 */
package e.e.b.u;

import billing.support.AppUtils;

import e.c.b_2;
import e.c.c_2;
import e.e.b.i;

public final class a_2 {
    public static final b_2.d_2<i> a = b_2.a("opencensus-trace-span-key");

    public static b_2 a(b_2 context, i span) {
        AppUtils.requireNonNull(context, "context");
        b_2 parent = context;
        b_2.d_2 key = a_2.a;
        c_2.d_2 head = parent.d.a;
        // Starts a new entry set when the parent has no head, otherwise derives one from the head
        // using the key's hash.
        c_2 entries = head == null ? new c_2<>(new c_2.c_3(key, span)) : new c_2<>(head.a(key, span, key.hashCode(), 0));
        return new b_2(parent, entries);
    }
}
