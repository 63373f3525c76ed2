/* Host platform stand-in: names a parameter of a REST interface method in the request body. */
package org.renranex.utils.rest;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParameter {

    String value();
}
