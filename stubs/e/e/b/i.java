// Stand-in for a tracing library's span: the value a context holds.
package e.e.b;

public abstract class i {
}
