package app.scan.core.event;

/**
 * Posted after a page row is deleted, so the result screen reloads its page list.
 */
public class PageRemovedEvent {
}
