// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): describes an entity, filter or parameter of the REST API for its documentation.
package com.cyteto.bsm.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.METHOD, ElementType.FIELD } )
public @interface ApiNote {

   String value();

}
