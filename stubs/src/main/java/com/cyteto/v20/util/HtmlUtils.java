// Stand-in for the platform's HTML helpers com.cyteto.v20.util.HtmlUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

public class HtmlUtils {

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

}
