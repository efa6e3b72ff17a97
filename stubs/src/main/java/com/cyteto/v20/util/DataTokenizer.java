// Stand-in for the platform's tokenizer com.cyteto.v20.util.DataTokenizer (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits stored data lists such as "1.5;;2" into their fields.
 */
public class DataTokenizer {

   /**
    * The fields of text between any of the separator characters, empty fields kept (so "a;;b"
    * gives "a", "", "b"); an empty list for null.
    */
   public static List<String> tokenize( String text, String separators ) {
      List<String> tokens = new ArrayList<String>();
      if( text == null ) {
         return tokens;
      }
      StringBuilder token = new StringBuilder();
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         if( separators.indexOf( c ) >= 0 ) {
            tokens.add( token.toString() );
            token.setLength( 0 );
         }
         else {
            token.append( c );
         }
      }
      tokens.add( token.toString() );
      return tokens;
   }

}
