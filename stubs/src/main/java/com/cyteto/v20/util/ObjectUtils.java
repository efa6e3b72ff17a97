// Stand-in for the platform's object helpers com.cyteto.v20.util.ObjectUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

public class ObjectUtils {

   /** Whether there is no value or it is empty. */
   public static boolean isNull( com.cyteto.v20.document.Value value ) {
      return value == null || value.isNull();
   }

   /** Whether there is a value that is not empty. */
   public static boolean isNotNull( com.cyteto.v20.document.Value value ) {
      return !isNull( value );
   }

   /** Whether there is a list with at least one element. */
   public static boolean isNotNull( java.util.Collection<?> collection ) {
      return collection != null && !collection.isEmpty();
   }

   /** Whether there is a date. */
   public static boolean isNotNull( DateTime date ) {
      return date != null;
   }

   /**
    * Whether both are equal; two nulls are equal only when nullsEqual is set.
    */
   public static boolean equal( Object a, Object b, boolean nullsEqual ) {
      if( a == null || b == null ) {
         return nullsEqual && a == b;
      }
      return a.equals( b );
   }

}
