// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.AbstractColumn (the platform is not
// available here): a column of a fixed-format text record. It writes the value of its document field
// as formatImpl gives it, checks it against its pattern (an empty text passes when the column is
// optional) and, when fixed to a width, pads it (padding) or cuts it to that width. Holds only the
// members the project calls.
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;

public abstract class AbstractColumn {

   private final String field;
   private final String pattern;
   private int width = -1;
   private boolean optional;

   protected AbstractColumn( String field, String pattern ) {
      this.field = field;
      this.pattern = pattern;
   }

   public String getField() {
      return field;
   }

   /** Fixes the column to the width. */
   public AbstractColumn fix( int width ) {
      this.width = width;
      return this;
   }

   /** Makes the column optional: an empty text need not match the pattern. */
   public AbstractColumn opt() {
      optional = true;
      return this;
   }

   /** The text of the value, before the pattern check and the width. */
   protected abstract String formatImpl( Value value ) throws TextFormatException;

   /** Pads a text shorter than the width (right with blanks; numbers pad left). */
   protected String pad( String text, int width ) {
      StringBuilder padded = new StringBuilder( text );
      while( padded.length() < width ) {
         padded.append( ' ' );
      }
      return padded.toString();
   }

   public String format( Value value ) throws TextFormatException {
      String text = formatImpl( value );
      if( text == null ) {
         text = "";
      }
      if( pattern != null && !text.matches( pattern ) && !( optional && text.length() == 0 ) ) {
         throw new TextFormatException( "Field " + field + ": \"" + text + "\" does not match " + pattern );
      }
      if( width >= 0 ) {
         text = text.length() > width ? text.substring( 0, width ) : pad( text, width );
      }
      return text;
   }

}
