// Stand-in for the platform's com.cyteto.v20.locale.SimpleTranslator (the platform is not available
// here): translates through the captions of an application.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;

/**
 * Gives the application's caption of a key in a category.
 */
public class SimpleTranslator implements Translator {

   private final Application application;

   public SimpleTranslator( Application application ) {
      this.application = application;
   }

   public String getCaption( String category, String key ) {
      return application.getCaption( category, key );
   }

}
