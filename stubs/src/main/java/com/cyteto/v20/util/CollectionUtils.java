// Stand-in for the platform's class com.cyteto.v20.util.CollectionUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import com.cyteto.v20.util.time.PersonDayTime;

/**
 * Collection helpers.
 */
public class CollectionUtils {

   private CollectionUtils() {
   }

   /** Adds the remaining items of the iterator to the collection and returns the collection. */
   @SuppressWarnings( { "rawtypes", "unchecked" } )
   public static <C extends Collection> C add( C collection, Iterator items ) {
      while( items.hasNext() ) {
         collection.add( items.next() );
      }
      return collection;
   }

   /** Adds the remaining items of the enumeration to the collection and returns the collection. */
   @SuppressWarnings( { "rawtypes", "unchecked" } )
   public static <C extends Collection> C add( C collection, Enumeration items ) {
      while( items.hasMoreElements() ) {
         collection.add( items.nextElement() );
      }
      return collection;
   }

   /** Adds the remaining items of the enumeration to the collection. */
   @SuppressWarnings( "rawtypes" )
   public static void addAll( Collection collection, Enumeration items ) {
      add( collection, items );
   }

   /** The number of the iterator's remaining items (it is used up). */
   public static int count( Iterator<?> items ) {
      int count = 0;
      while( items.hasNext() ) {
         items.next();
         count++;
      }
      return count;
   }

   /** The sum of the numbers; null items count as 0. */
   public static double sumDouble( Collection<? extends Number> numbers ) {
      double sum = 0.0;
      for( Number number : numbers ) {
         if( number != null ) {
            sum += number.doubleValue();
         }
      }
      return sum;
   }

   /** The texts (String.valueOf) of the items joined by the separator. */
   public static String toString( Collection<?> items, String separator ) {
      return toString( items.iterator(), separator );
   }

   /** The texts (String.valueOf) of the iterator's remaining items joined by the separator. */
   public static String toString( Iterator<?> items, String separator ) {
      StringBuilder text = new StringBuilder();
      while( items.hasNext() ) {
         if( text.length() > 0 ) {
            text.append( separator );
         }
         text.append( items.next() );
      }
      return text.toString();
   }

   /**
    * The per-day values from start to end: days outside dropped, the start day's value scaled to
    * the part after the start's day part, the end day's value to the part before the end's day
    * part (both on one day: the part between them). A null bound leaves that side open.
    */
   public static DateList<Double> getAll( DateList<Double> values, PersonDayTime start, PersonDayTime end ) {
      DateList<Double> result = new DateListImpl<Double>();
      Date startDay = start == null ? null : start.getDay();
      Date endDay = end == null ? null : end.getDay();
      for( Map.Entry<Date, Double> entry : values.entrySet() ) {
         Date day = entry.getKey();
         if( ( startDay != null && day.before( startDay ) ) || ( endDay != null && day.after( endDay ) ) ) {
            continue;
         }
         double from = startDay != null && day.equals( startDay ) ? start.getPersonTime() : 0.0;
         double to = endDay != null && day.equals( endDay ) ? end.getPersonTime() : 1.0;
         Double value = entry.getValue();
         result.put( day, value == null ? null : Double.valueOf( value.doubleValue() * Math.max( 0.0, to - from ) ) );
      }
      return result;
   }

}
