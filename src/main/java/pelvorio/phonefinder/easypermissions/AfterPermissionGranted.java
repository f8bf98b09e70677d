/*
 * Declares a method annotation carrying a single int, which is kept at runtime so reflection can
 * read it.
 */
package pelvorio.phonefinder.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AfterPermissionGranted {

    int value();
}
