// Stand-in for the platform's com.cyteto.v20.datastore.text.TextFormatException (the platform is not
// available here): a value cannot be written in the form a text file column asks for.
package com.cyteto.v20.datastore.text;

public class TextFormatException extends Exception {

   public TextFormatException( String message ) {
      super( message );
   }

}
