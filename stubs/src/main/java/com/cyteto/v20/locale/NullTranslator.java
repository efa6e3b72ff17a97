// Stand-in for the platform's translator that translates nothing,
// com.cyteto.v20.locale.NullTranslator (the platform is not available here).
package com.cyteto.v20.locale;

/**
 * Gives every key as its own caption.
 */
public class NullTranslator implements Translator {

   public String getCaption( String category, String key ) {
      return key;
   }

}
