// Stand-in for the platform's text encoding for databases without Unicode columns
// com.cyteto.v20.locale.encoding.EncodingManager (the platform is not available here). Holds only
// the members the project calls.
package com.cyteto.v20.locale.encoding;

/**
 * Writes the characters a Latin-1 column cannot hold as numeric references (&#8364; for the euro
 * sign) and reads them back.
 */
public class EncodingManager {

   private static final EncodingManager INSTANCE = new EncodingManager();

   public static EncodingManager getInstance() {
      return INSTANCE;
   }

   /**
    * The text with every character above Latin-1 (and every '&' that would read as a reference)
    * written as a numeric reference.
    */
   public String unicode2db( String text ) {
      if( text == null ) {
         return null;
      }
      StringBuffer result = new StringBuffer( text.length() );
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         if( c > 0xFF || ( c == '&' && text.startsWith( "&#", i ) ) ) {
            result.append( "&#" ).append( (int) c ).append( ';' );
         }
         else {
            result.append( c );
         }
      }
      return result.toString();
   }

   /**
    * The text as HTML: markup characters and characters beyond ASCII as references; null stays
    * null.
    */
   public String uni2html( String text ) {
      if( text == null ) {
         return null;
      }
      StringBuffer html = new StringBuffer( text.length() );
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         switch( c ) {
            case '<': html.append( "&lt;" ); break;
            case '>': html.append( "&gt;" ); break;
            case '&': html.append( "&amp;" ); break;
            case '"': html.append( "&quot;" ); break;
            default:
               if( c > 127 ) {
                  html.append( "&#" ).append( (int) c ).append( ';' );
               }
               else {
                  html.append( c );
               }
         }
      }
      return html.toString();
   }

   /**
    * The text with the numeric references written by unicode2db turned back into characters.
    */
   public String db2unicode( String text ) {
      if( text == null ) {
         return null;
      }
      StringBuffer result = new StringBuffer( text.length() );
      int i = 0;
      while( i < text.length() ) {
         int end = text.startsWith( "&#", i ) ? text.indexOf( ';', i ) : -1;
         if( end > i + 2 && text.substring( i + 2, end ).matches( "[0-9]{1,5}" ) ) {
            result.append( (char) Integer.parseInt( text.substring( i + 2, end ) ) );
            i = end + 1;
         }
         else {
            result.append( text.charAt( i++ ) );
         }
      }
      return result.toString();
   }

}
