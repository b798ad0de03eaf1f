package app.bootstrap.reserved;

/**
 * Posted after a page was edited and saved again; the preview and result screens reload.
 */
public class DocumentChangedEvent {
}
