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

   /**
    * Whether the texts are equal: with or without regard to case, trimmed or not, and with null
    * taken as the empty text or not.
    */
   public static boolean equal( String a, String b, boolean caseSensitive, boolean trim, boolean nullIsEmpty ) {
      if( nullIsEmpty ) {
         a = a == null ? "" : a;
         b = b == null ? "" : b;
      }
      if( a == null || b == null ) {
         return a == b;
      }
      if( trim ) {
         a = a.trim();
         b = b.trim();
      }
      return caseSensitive ? a.equals( b ) : a.equalsIgnoreCase( b );
   }

}
