package app.bootstrap.reserved;

/**
 * Posted when a document's screens should close; every BaseActivity but HomeActivity finishes.
 */
public class FinishEvent {
}
