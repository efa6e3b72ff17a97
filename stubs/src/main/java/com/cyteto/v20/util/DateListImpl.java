// Stand-in for the platform's com.cyteto.v20.util.DateListImpl (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * DateList on a TreeMap of days.
 */
public class DateListImpl<V> extends TreeMap<Date, V> implements DateList<V> {

   private static final long serialVersionUID = 1L;

   private Date start;

   private Date end;

   public DateListImpl() {
   }

   public DateListImpl( Date start, Date end ) {
      this.start = start;
      this.end = end;
   }

   /** Midnight of the day of a Date or DateTime; other keys stay as they are. */
   private static Object day( Object key ) {
      Date date;
      if ( key instanceof DateTime ) {
         date = ( (DateTime) key ).getTime();
      }
      else if ( key instanceof Date ) {
         date = (Date) key;
      }
      else {
         return key;
      }
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      return calendar.getTime();
   }

   @Override
   public V put( Date key, V value ) {
      return super.put( (Date) day( key ), value );
   }

   @Override
   public V get( Object key ) {
      return super.get( day( key ) );
   }

   @Override
   public boolean containsKey( Object key ) {
      return super.containsKey( day( key ) );
   }

   @Override
   public V remove( Object key ) {
      return super.remove( day( key ) );
   }

   public Date getStart() {
      if ( start != null ) return start;
      return isEmpty() ? null : firstKey();
   }

   public Date getEnd() {
      if ( end != null ) return end;
      return isEmpty() ? null : lastKey();
   }

   public boolean includes( Date from, Date to ) {
      Date s = getStart();
      Date e = getEnd();
      return s != null && e != null && !s.after( from ) && !e.before( to );
   }

   public DateList<V> getAll( Date from, Date to ) {
      DateListImpl<V> result = new DateListImpl<V>( from, to );
      Date last = new Date( ( (Date) day( to ) ).getTime() + 1 );
      result.putAll( subMap( (Date) day( from ), last ) );
      return result;
   }

   public void addAll( DateList<V> other ) {
      for ( Map.Entry<Date, V> entry : other.entrySet() ) {
         put( entry.getKey(), entry.getValue() );
      }
      Date s = other.getStart();
      Date e = other.getEnd();
      if ( start != null && s != null && s.before( start ) ) start = s;
      if ( end != null && e != null && e.after( end ) ) end = e;
   }

   public double sum( Date from, Date to ) {
      double sum = 0.0;
      Date last = new Date( ( (Date) day( to ) ).getTime() + 1 );
      for ( V value : subMap( (Date) day( from ), last ).values() ) {
         if ( value instanceof Number ) {
            sum += ( (Number) value ).doubleValue();
         }
      }
      return sum;
   }

   public SortedSet<TimePeriod> createTimePeriods( Comparator<V> comparator ) {
      SortedSet<TimePeriod> result = new TreeSet<TimePeriod>();
      Date first = null;
      Date previous = null;
      V previousValue = null;
      for ( Map.Entry<Date, V> entry : entrySet() ) {
         Date day = entry.getKey();
         boolean joins = previous != null && nextDay( previous ).equals( day )
               && comparator.compare( previousValue, entry.getValue() ) == 0;
         if ( !joins ) {
            if ( first != null ) result.add( new TimePeriod( first, previous ) );
            first = day;
         }
         previous = day;
         previousValue = entry.getValue();
      }
      if ( first != null ) result.add( new TimePeriod( first, previous ) );
      return result;
   }

   private static Date nextDay( Date day ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( day );
      calendar.add( Calendar.DATE, 1 );
      return calendar.getTime();
   }

}
