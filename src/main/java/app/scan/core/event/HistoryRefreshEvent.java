package app.scan.core.event;

/**
 * Asks HomeActivity to redraw its history rows.
 */
public class HistoryRefreshEvent {
}
