// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): reads and
// writes the date and time values of the REST API: days as yyyy-MM-dd (PureDate), times of day as
// HH:mm (Time), points in time as yyyy-MM-ddTHH:mm:ss (Date), in the default time zone or, when
// asked for, in UTC.
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.beanutils.Converter;

public class JsonDateTimeConverter implements Converter {

   private final boolean utc;

   public JsonDateTimeConverter( boolean utc ) {
      this.utc = utc;
   }

   private SimpleDateFormat format( String pattern ) {
      SimpleDateFormat format = new SimpleDateFormat( pattern );
      format.setLenient( false );
      if( utc ) {
         format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
      }
      return format;
   }

   /**
    * The value as the given type (PureDate, Time or Date); null for null, for an empty text and
    * for any other type. A text that is no date fails with an IllegalArgumentException.
    */
   @Override
   @SuppressWarnings( "unchecked" )
   public <T> T convert( Class<T> type, Object value ) {
      if( value == null || (type != PureDate.class && type != Time.class && type != Date.class) ) {
         return null;
      }
      if( type.isInstance( value ) ) {
         return (T) value;
      }
      String text = value.toString().trim();
      if( text.isEmpty() ) {
         return null;
      }
      try {
         if( type == PureDate.class ) {
            String day = text.length() > 10 ? text.substring( 0, 10 ) : text;
            return (T) new PureDate( format( "yyyy-MM-dd" ).parse( day ) );
         }
         if( type == Time.class ) {
            String time = text.contains( "T" ) ? text.substring( text.indexOf( 'T' ) + 1 ) : text;
            if( time.length() == 10 && time.charAt( 4 ) == '-' ) {
               return (T) new Time( format( "yyyy-MM-dd" ).parse( time ) );
            }
            return (T) new Time( format( time.length() > 5 ? "HH:mm:ss" : "HH:mm" ).parse( time ) );
         }
         if( text.length() == 10 ) {
            return (T) format( "yyyy-MM-dd" ).parse( text );
         }
         return (T) format( "yyyy-MM-dd'T'HH:mm:ss" ).parse( text.length() > 19 ? text.substring( 0, 19 ) : text );
      } catch( ParseException ex ) {
         throw new IllegalArgumentException( "Not a date or time: " + text, ex );
      }
   }

   /** The text of a PureDate, Time or Date; null for any other value. */
   public String format( Object value ) {
      if( value instanceof PureDate ) {
         return format( "yyyy-MM-dd" ).format( new Date( ((PureDate) value).getTime() ) );
      }
      if( value instanceof Time ) {
         return format( "HH:mm" ).format( ((Time) value).toDate( new Date( 0 ) ) );
      }
      if( value instanceof Date ) {
         return format( "yyyy-MM-dd'T'HH:mm:ss" ).format( (Date) value );
      }
      return null;
   }

}
