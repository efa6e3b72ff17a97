// Stand-in for the platform's translatable text com.cyteto.v20.locale.LocalizedString (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A text in its original language, with the category its translations are kept under. The
 * placeholders $0, $1 ... stand for the parameters.
 */
public class LocalizedString implements LocalizeableObject, Serializable {

   private final String category;
   private final String text;
   private final Object[] parameters;

   public LocalizedString( String category, String text, Object... parameters ) {
      this.category = category;
      this.text = text;
      this.parameters = parameters;
   }

   public String getCategory() {
      return category;
   }

   /**
    * The text with the parameters put in.
    */
   public String toString() {
      String result = text;
      for( int i = parameters.length - 1; i >= 0; i-- ) {
         result = result.replace( "$" + i, String.valueOf( parameters[i] ) );
      }
      return result;
   }

}
