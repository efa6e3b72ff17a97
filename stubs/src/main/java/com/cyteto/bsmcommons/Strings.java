// Stand-in for the platform's string helpers com.cyteto.bsmcommons.Strings (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.bsmcommons;

public class Strings {

   /**
    * The text before the first separator (all of it when there is none).
    */
   public static String beforeFirst( String text, String separator ) {
      int i = text.indexOf( separator );
      return i < 0 ? text : text.substring( 0, i );
   }

   /**
    * The text after the first separator (empty when there is none).
    */
   public static String afterFirst( String text, String separator ) {
      int i = text.indexOf( separator );
      return i < 0 ? "" : text.substring( i + separator.length() );
   }

}
