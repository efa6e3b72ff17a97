// Stand-in for the platform's time span com.cyteto.v20.util.Duration (the platform is not
// available here): hours, shown as hours and minutes.
package com.cyteto.v20.util;

public class Duration {

   private final double hoursPerDay;
   private double hours;

   /**
    * @param hoursPerDay the hours of one day (e.g. 8 for a working day)
    * @param hours the span in hours
    */
   public Duration( double hoursPerDay, double hours ) {
      this.hoursPerDay = hoursPerDay;
      this.hours = hours;
   }

   /**
    * The span the text gives: hours and minutes ("7:30"), hours ("7.5" or "7,5", an optional
    * "h"), or days ("2 d"); empty or null is no hours.
    */
   public Duration( double hoursPerDay, String text ) {
      this( hoursPerDay, 0 );
      String span = text == null ? "" : text.trim().toLowerCase();
      if( span.endsWith( "d" ) ) {
         setDays( span.substring( 0, span.length() - 1 ) );
      } else if( span.length() > 0 ) {
         span = span.endsWith( "h" ) ? span.substring( 0, span.length() - 1 ).trim() : span;
         int colon = span.indexOf( ':' );
         if( colon >= 0 ) {
            boolean negative = span.startsWith( "-" );
            double hours = Math.abs( Double.parseDouble( span.substring( 0, colon ) ) ) + Double.parseDouble( span.substring( colon + 1 ) ) / 60;
            this.hours = negative ? -hours : hours;
         } else {
            this.hours = Double.parseDouble( span.replace( ',', '.' ) );
         }
      }
   }

   /** A span of no hours. */
   public Duration( double hoursPerDay ) {
      this( hoursPerDay, 0 );
   }

   public double getHours() {
      return hours;
   }

   public void setHours( double hours ) {
      this.hours = hours;
   }

   /** The span in days of hoursPerDay hours. */
   public double getDays() {
      return hoursPerDay == 0 ? 0 : hours / hoursPerDay;
   }

   /** Sets the span to the days of the text (a number, "," or "." as decimal separator). */
   public void setDays( String days ) {
      this.hours = Double.parseDouble( days.trim().replace( ',', '.' ) ) * hoursPerDay;
   }

   /** Sets the span to that many days of hoursPerDay hours. */
   public void setDays( double days ) {
      this.hours = days * hoursPerDay;
   }

   /**
    * The span as text "<number> <unit>" in the format: 0 hours ("7.5 h"), 1 hours and minutes
    * ("7:30 h"), 2 days ("0.94 d"), 3 days and hours and minutes ("0 d 7:30 h").
    */
   public com.cyteto.v20.locale.LocalizeableObject format( byte format, java.text.NumberFormat numberFormat ) {
      final String text;
      switch( format ) {
         case 1:
            text = hoursString() + " h";
            break;
         case 2:
            text = numberFormat.format( getDays() ) + " d";
            break;
         case 3:
            long days = (long) getDays();
            text = days + " d " + new Duration( hoursPerDay, hours - days * hoursPerDay ).hoursString() + " h";
            break;
         default:
            text = numberFormat.format( hours ) + " h";
      }
      return new com.cyteto.v20.locale.LocalizeableObject() {
         public String toString( com.cyteto.v20.application.Application application ) {
            return text;
         }

         @Override
         public String toString() {
            return text;
         }
      };
   }

   /**
    * The span in hours and minutes, e.g. "7:30" or "-0:15".
    */
   public String hoursString() {
      long minutes = Math.round( Math.abs( hours ) * 60 );
      return ( hours < 0 && minutes > 0 ? "-" : "" ) + minutes / 60 + ":" + ( minutes % 60 < 10 ? "0" : "" ) + minutes % 60;
   }

}
