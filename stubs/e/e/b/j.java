// Stand-in for a tracing library's span context, handed to a propagation format.
package e.e.b;

public final class j {
}
