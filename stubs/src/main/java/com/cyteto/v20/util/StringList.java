// Stand-in for the platform's class com.cyteto.v20.util.StringList (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.ArrayList;

/**
 * A list of strings whose text joins them with a separator.
 */
public class StringList extends ArrayList<String> {

   private final String separator;

   public StringList( String separator ) {
      this.separator = separator;
   }

   /** The texts (String.valueOf) of the given items. */
   public StringList( java.util.Collection<?> items, String separator ) {
      this( separator );
      for( Object item : items ) {
         add( String.valueOf( item ) );
      }
   }

   public String toString() {
      StringBuilder text = new StringBuilder();
      for( String s : this ) {
         if( text.length() > 0 ) {
            text.append( separator );
         }
         text.append( s );
      }
      return text.toString();
   }

}
