package app.scan.core.event;

/**
 * Posted when the saved documents change (the result screen posts it on leaving); HomeActivity
 * reloads its history list.
 */
public class HistoryChangedEvent {
}
