/*
 * Builds contexts with and without a named entry, adds spans through a_2.a and reads them back
 * through a_2.a.a. It asserts that each call yields a new context and that every context passed in
 * still reads as it did before.
 */
package com.sysafen.scan.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import e.c.b_2;
import e.c.c_2;
import e.e.b.i;
import e.e.b.u.a_2;

import org.junit.Test;

/** The tracing fragment: a new context holds the span, the given one is unchanged. */
public class CoreContextTest {
    @Test
    public void withSpanReturnsNewContextAndLeavesGivenOne() {
        i span = new i() { };
        i other = new i() { };
        b_2.d_2<String> nameKey = b_2.a("name");
        b_2 empty = new b_2(null, new c_2<>(null));

        b_2 withSpan = a_2.a(empty, span);
        assertSame(span, a_2.a.a(withSpan));
        assertNull(a_2.a.a(empty));

        // on a context holding other entries the span is added beside them, and replaced on a second call
        b_2 named = new b_2(null, new c_2<>(new c_2.c_3<Object, Object>(nameKey, "n")));
        b_2 both = a_2.a(named, span);
        assertSame(span, a_2.a.a(both));
        assertSame("n", nameKey.a(both));
        assertNull(a_2.a.a(named));
        b_2 replaced = a_2.a(both, other);
        assertSame(other, a_2.a.a(replaced));
        // The earlier context still holds the first span after the replacement, so neither call
        // altered its argument.
        assertSame(span, a_2.a.a(both));
    }
}
