// Stand-in for the platform's translatable text com.cyteto.v20.locale.LocalizedString (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A text in its original language, with the category its translations are kept under.
 */
public class LocalizedString implements LocalizeableObject, Serializable {

   private final String category;
   private final String text;

   public LocalizedString( String category, String text ) {
      this.category = category;
      this.text = text;
   }

   public String getCategory() {
      return category;
   }

   public String toString() {
      return text;
   }

}
