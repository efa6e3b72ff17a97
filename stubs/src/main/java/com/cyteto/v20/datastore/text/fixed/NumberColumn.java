// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.NumberColumn (the platform is not
// available here): a column writing the field's number in the number format, padded left with zeros
// to its width; an empty field writes nothing.
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberColumn extends AbstractColumn {

   private final NumberFormat numberFormat;

   public NumberColumn( String field, NumberFormat numberFormat ) {
      super( field, null );
      this.numberFormat = numberFormat;
   }

   public NumberColumn( String field, String pattern ) {
      this( field, new DecimalFormat( pattern ) );
   }

   protected String formatImpl( Value value ) {
      return value == null || value.isNull() ? "" : numberFormat.format( value.doubleValue() );
   }

   protected String pad( String text, int width ) {
      StringBuilder padded = new StringBuilder( text );
      while( padded.length() < width ) {
         padded.insert( 0, '0' );
      }
      return padded.toString();
   }

}
