/*
 * Method annotation that carries a permission request code in value.
 */
package permissions.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to run once the permissions asked for with this request code are all granted
 * (see AppUtils.notifyPermissionResult).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {
    /**
     * Runtime retention keeps the annotation visible to reflection, so the method can be found by
     * its code.
     */
    int value();
}
