// Stand-in for the platform's com.cyteto.v20.util.TimePeriod (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Date;

/**
 * A period from a start to an end time; periods order by start, then end.
 */
public class TimePeriod implements Comparable<TimePeriod> {

   private Date start;

   private Date end;

   public TimePeriod( Date start, Date end ) {
      this.start = start;
      this.end = end;
   }

   public TimePeriod( DateTime start, DateTime end ) {
      this( start.getTime(), end.getTime() );
   }

   public DateTime getStart() {
      return new DateTime( start );
   }

   public DateTime getEnd() {
      return new DateTime( end );
   }

   public int compareTo( TimePeriod other ) {
      int result = start.compareTo( other.start );
      return result != 0 ? result : end.compareTo( other.end );
   }

   @Override
   public boolean equals( Object other ) {
      return other instanceof TimePeriod && compareTo( (TimePeriod) other ) == 0;
   }

   @Override
   public int hashCode() {
      return start.hashCode() * 31 + end.hashCode();
   }

}
