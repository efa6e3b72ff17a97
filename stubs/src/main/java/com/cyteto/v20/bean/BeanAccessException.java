// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): a bean was
// to write a document field the user may not change.
package com.cyteto.v20.bean;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.Translator;

public class BeanAccessException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final String field;

   public BeanAccessException( String field ) {
      super( "No write access to field '" + field + "'" );
      this.field = field;
   }

   public String getField() {
      return field;
   }

   public String toString( Translator translator ) {
      return getMessage();
   }

   public String toString( Application application ) {
      return getMessage();
   }

}
