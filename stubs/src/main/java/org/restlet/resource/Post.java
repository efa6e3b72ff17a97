// Stand-in for Restlet (org.restlet, not served by any registry here): marks the method of a
// ServerResource that handles HTTP POST calls.
package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Post {

   String value() default "";

}
