// Stand-in for the platform's string and stream helper com.cyteto.v20.J (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20;

import java.io.Closeable;
import java.io.IOException;

public class J {

   /**
    * Part before the first occurrence of the separator; the whole text if it does not occur.
    */
   public static String beforeFirst( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? text : text.substring( 0, index );
   }

   /**
    * Part after the first occurrence of the separator; "" if it does not occur.
    */
   public static String afterFirst( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? "" : text.substring( index + separator.length() );
   }

   /**
    * Part before the last occurrence of the separator; the whole text if it does not occur.
    */
   public static String beforeLast( String text, String separator ) {
      int index = text.lastIndexOf( separator );
      return index < 0 ? text : text.substring( 0, index );
   }

   /**
    * Part after the last occurrence of the separator; "" if it does not occur.
    */
   public static String afterLast( String text, String separator ) {
      int index = text.lastIndexOf( separator );
      return index < 0 ? "" : text.substring( index + separator.length() );
   }

   public static String before( String text, String separator ) {
      return beforeFirst( text, separator );
   }

   public static String after( String text, String separator ) {
      return afterFirst( text, separator );
   }

   public static boolean isEmpty( String text ) {
      return text == null || text.trim().length() == 0;
   }

   public static boolean notEmpty( String text ) {
      return !isEmpty( text );
   }

   /**
    * Closes quietly; null is allowed.
    */
   public static void close( Closeable closeable ) {
      if( closeable == null ) {
         return;
      }
      try {
         closeable.close();
      } catch( IOException ex ) {
         // ignore
      }
   }

   /**
    * Null-safe equality: two nulls are equal.
    */
   public static boolean equal( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

}
