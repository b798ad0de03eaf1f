/*
 * Which camera lens is used, back or front.
 */
package billing.support;

public enum LensFacing {
    BACK,
    FRONT
}
