// Stand-in for the platform's marker of stored getters
// com.cyteto.v20.document.pojo.PersistentField (the platform is not available here).
package com.cyteto.v20.document.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface PersistentField {

   /** Turns the stored value into the getter's type; ValueAdapter itself means by the getter's type. */
   Class<? extends ValueAdapter> valueAdapter() default ValueAdapter.class;
}
