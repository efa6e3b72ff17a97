// Stand-in for the platform's translator com.cyteto.v20.locale.Translator (the platform is not
// available here).
package com.cyteto.v20.locale;

/**
 * Gives the caption of a key in a category in the user's language.
 */
public interface Translator {

   public String getCaption( String category, String key );

   /**
    * The shown name of the linked document, with its type in front when asked for.
    */
   public default String getCaption( com.cyteto.v20.document.DocumentLink link, boolean withType ) {
      return link.toString();
   }

}
