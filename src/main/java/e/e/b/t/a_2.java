/*
 * Declares one generic abstract method that pairs a carrier of type C with a setter typed to that
 * same C.
 */
package e.e.b.t;

import e.e.b.j;

public abstract class a_2 {
    public abstract <C> void a(j spanContext, C carrier, a_3<C> setter);

    public static abstract class a_3<C> {
    }
}
