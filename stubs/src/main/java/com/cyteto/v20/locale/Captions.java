// Stand-in for the platform's captions com.cyteto.v20.locale.Captions (the platform is not
// available here): the captions of a category in a language. The stand-in keeps no translations,
// so every language shows the key itself.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.components.ServerComponent;

public class Captions implements ServerComponent {

   public Captions() {
   }

   public void reload() {
   }

   /**
    * The caption of the key in the category for the language.
    */
   public String get( String category, String key, String language ) {
      return key;
   }

}
