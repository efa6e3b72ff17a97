// Stand-in for the platform's marker of objects stored as documents
// com.cyteto.v20.document.pojo.PersistentObject (the platform is not available here).
package com.cyteto.v20.document.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PersistentObject {

}
