// Stand-in for the platform's language com.cyteto.v20.locale.Language (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

/**
 * A language given by its ISO code.
 */
public class Language {

   private final String code;

   public Language( String code ) {
      this.code = code;
   }

   public String toString() {
      return code;
   }

}
