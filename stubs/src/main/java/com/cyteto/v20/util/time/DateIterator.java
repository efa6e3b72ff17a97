// Stand-in for the platform's class com.cyteto.v20.util.time.DateIterator (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The dates from start to end (both included), stepping by amount of the calendar field
 * (java.util.Calendar field number); a negative amount steps back in time. A null end never
 * stops.
 */
public class DateIterator implements Iterator<Date> {

   private final Calendar next = Calendar.getInstance();

   private final Date end;

   private final int field;

   private final int amount;

   public DateIterator( Date start, Date end, int field, int amount ) {
      next.setTime( start );
      this.end = end;
      this.field = field;
      this.amount = amount;
   }

   public boolean hasNext() {
      if( end == null ) {
         return true;
      }
      return amount < 0 ? !next.getTime().before( end ) : !next.getTime().after( end );
   }

   public Date next() {
      if( !hasNext() ) {
         throw new NoSuchElementException();
      }
      Date date = next.getTime();
      next.add( field, amount );
      return date;
   }

   public void remove() {
      throw new UnsupportedOperationException();
   }

}
