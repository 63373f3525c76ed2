/* Host platform stand-in: marks a getter whose value the host shows in property views. */
package org.renranex.dbeaver.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {

    boolean viewable() default false;

    int order() default Integer.MAX_VALUE;

    boolean password() default false;
}
