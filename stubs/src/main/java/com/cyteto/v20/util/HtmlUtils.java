// Stand-in for the platform's HTML helpers com.cyteto.v20.util.HtmlUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

public class HtmlUtils {

   /**
    * The text with the characters that may not stand in a URL parameter (blanks, &amp; = ? # %
    * and non-ASCII characters) percent-encoded (UTF-8).
    */
   public static String fixSpecialCharsInUrl( String text ) {
      if( text == null ) {
         return "";
      }
      StringBuilder result = new StringBuilder( text.length() );
      for( byte b : text.getBytes( java.nio.charset.StandardCharsets.UTF_8 ) ) {
         char c = (char) ( b & 0xff );
         if( c > ' ' && c < 127 && "&=?#%+\"<>".indexOf( c ) < 0 ) {
            result.append( c );
         } else {
            result.append( '%' ).append( String.format( "%02X", (int) c ) );
         }
      }
      return result.toString();
   }

   /**
    * The text with the characters that HTML reads as markup (&lt; &gt; &amp; &quot;) escaped.
    */
   public static String filterHtml( String text ) {
      if( text == null ) {
         return "";
      }
      StringBuilder result = new StringBuilder( text.length() );
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         switch( c ) {
            case '<':
               result.append( "&lt;" );
               break;
            case '>':
               result.append( "&gt;" );
               break;
            case '&':
               result.append( "&amp;" );
               break;
            case '"':
               result.append( "&quot;" );
               break;
            default:
               result.append( c );
         }
      }
      return result.toString();
   }


   /** The colour as an HTML colour value, "#rrggbb". */
   public static String format( java.awt.Color color ) {
      return String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue() );
   }
}
