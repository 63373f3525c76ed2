/* Host platform stand-in: names the remote endpoint of a REST interface method and its timeout in seconds. */
package org.renranex.utils.rest;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestMapping {

    String value();

    int timeout();
}
