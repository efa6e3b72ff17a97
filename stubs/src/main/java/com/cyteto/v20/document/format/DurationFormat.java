// Stand-in for the platform's duration format com.cyteto.v20.document.format.DurationFormat (the
// platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DurationDisplayStyle;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Hours shown as h:mm (CLASSIC, the default) or as a decimal number (INDUSTRIAL).
 */
public class DurationFormat implements ValueFormat {

   private final DurationDisplayStyle style;
   private final NumberFormat numberFormat;

   public DurationFormat() {
      this( DurationDisplayStyle.CLASSIC );
   }

   public DurationFormat( DurationDisplayStyle style ) {
      this( style, null );
   }

   public DurationFormat( DurationDisplayStyle style, NumberFormat numberFormat ) {
      this.style = style == null ? DurationDisplayStyle.CLASSIC : style;
      if( numberFormat == null ) {
         numberFormat = NumberFormat.getNumberInstance( Locale.GERMANY );
         numberFormat.setMinimumFractionDigits( 2 );
         numberFormat.setMaximumFractionDigits( 2 );
      }
      this.numberFormat = numberFormat;
   }

   public String format( double hours ) {
      if( style == DurationDisplayStyle.INDUSTRIAL ) {
         return numberFormat.format( hours );
      }
      long minutes = Math.round( Math.abs( hours ) * 60 );
      return (hours < 0 ? "-" : "") + minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
   }

   public String format( Application application, Value value ) {
      return value == null || value.isNull() ? "" : format( value.doubleValue() );
   }

   public String format( Translator translator, Value value ) {
      return value == null || value.isNull() ? "" : format( value.doubleValue() );
   }

   /**
    * Hours read from h:mm or from a decimal number; empty for other text.
    */
   public Value parse( Translator translator, String userInput, int rowIndex ) {
      if( userInput == null || userInput.trim().length() == 0 ) {
         return new Value( Value.TYPE_DOUBLE );
      }
      String text = userInput.trim();
      try {
         int colon = text.indexOf( ':' );
         if( colon >= 0 ) {
            boolean negative = text.startsWith( "-" );
            double h = Math.abs( Integer.parseInt( text.substring( 0, colon ).trim() ) )
                       + Integer.parseInt( text.substring( colon + 1 ).trim() ) / 60.0;
            return new Value( negative ? -h : h );
         }
         return new Value( Double.parseDouble( text.replace( ',', '.' ) ) );
      }
      catch( NumberFormatException ex ) {
         return new Value( Value.TYPE_DOUBLE );
      }
   }

}
