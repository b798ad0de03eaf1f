package app.bootstrap.reserved;

/**
 * Event the scan screens subscribe to; it carries nothing.
 */
public class Reserved3 {
}
