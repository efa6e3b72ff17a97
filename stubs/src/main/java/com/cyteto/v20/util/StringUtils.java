// Stand-in for the platform's string helpers com.cyteto.v20.util.StringUtils (the platform is not
// available here); holds only the members written so far.
package com.cyteto.v20.util;

public class StringUtils {

   private StringUtils() {
   }

   /**
    * The text after the first occurrence of the separator; "" if it does not occur.
    */
   public static String after( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? "" : text.substring( index + separator.length() );
   }

}
