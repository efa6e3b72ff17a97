// Stand-in for the platform's value text format com.cyteto.v20.document.ValueFormat (the platform
// is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.locale.Translator;

/**
 * Turns a value into the text shown for it, and user input back into a value.
 */
public interface ValueFormat {

   public String format( Translator translator, Value value );

   public Value parse( Translator translator, String userInput, int rowIndex );

   /**
    * Whether link values are shown with their document type in front.
    */
   public default boolean showDocumentTypes() {
      return true;
   }

}
