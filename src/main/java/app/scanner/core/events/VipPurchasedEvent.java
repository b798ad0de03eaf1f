package app.scanner.core.events;

/**
 * Posted on the default EventBus after a subscription is bought in the store.
 */
public class VipPurchasedEvent {
}
