// Stand-in for the platform's time of day format com.cyteto.v20.document.format.TimeFormat (the
// platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Times of day shown and read as HH:mm.
 */
public class TimeFormat implements ValueFormat {

   public TimeFormat() {
   }

   public String format( Translator translator, Value value ) {
      return value == null || value.dateValue() == null ? "" : new SimpleDateFormat( "HH:mm" ).format( value.dateValue().getTime() );
   }

   public Value parse( Translator translator, String userInput, int rowIndex ) {
      try {
         return new Value( new SimpleDateFormat( "HH:mm" ).parse( userInput.trim() ), Value.TYPE_DATETIME );
      }
      catch( ParseException ex ) {
         return new Value( Value.TYPE_DATETIME );
      }
      catch( NullPointerException ex ) {
         return new Value( Value.TYPE_DATETIME );
      }
   }

}
