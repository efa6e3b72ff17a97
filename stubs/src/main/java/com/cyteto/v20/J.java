// Stand-in for the platform's string and stream helper com.cyteto.v20.J (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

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

   /**
    * "SimpleClassName[field=value, ...]" of the object's own fields.
    */
   public static String toString( Object object ) {
      if( object == null ) {
         return "null";
      }
      StringBuilder text = new StringBuilder( object.getClass().getSimpleName() ).append( '[' );
      java.lang.reflect.Field[] fields = object.getClass().getDeclaredFields();
      boolean first = true;
      for( java.lang.reflect.Field field : fields ) {
         if( java.lang.reflect.Modifier.isStatic( field.getModifiers() ) || field.isSynthetic() ) {
            continue;
         }
         field.setAccessible( true );
         if( !first ) {
            text.append( ", " );
         }
         first = false;
         try {
            text.append( field.getName() ).append( '=' ).append( field.get( object ) );
         }
         catch( IllegalAccessException ex ) {
            text.append( field.getName() ).append( "=?" );
         }
      }
      return text.append( ']' ).toString();
   }

   /**
    * The multiple of step nearest to value (halves go up); the value itself for a step of 0 or less.
    */
   public static int roundInt( int value, int step ) {
      if( step <= 0 ) {
         return value;
      }
      return (int) Math.round( (double) value / step ) * step;
   }

   public static boolean isEmpty( String text ) {
      return text == null || text.trim().length() == 0;
   }

   public static boolean isEmpty( java.util.Collection<?> collection ) {
      return collection == null || collection.isEmpty();
   }

   public static boolean isEmpty( java.util.Map<?, ?> map ) {
      return map == null || map.isEmpty();
   }

   public static boolean notEmpty( java.util.Collection<?> collection ) {
      return collection != null && !collection.isEmpty();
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

   public static boolean notNull( Object object ) {
      return !isNull( object );
   }

   /** True for null and for a value that holds nothing (an empty field). */
   public static boolean isNull( Object object ) {
      return object == null || object instanceof com.cyteto.v20.document.Value && ( (com.cyteto.v20.document.Value)object ).isNull();
   }

   /**
    * Whether the value is missing or empty.
    */
   public static boolean isNull( com.cyteto.v20.document.Value value ) {
      return value == null || value.isNull();
   }

   public static boolean notNull( com.cyteto.v20.document.Value value ) {
      return !isNull( value );
   }

   /**
    * The value, or the other when the value is null.
    */
   public static <T> T onNull( T value, T other ) {
      return value == null ? other : value;
   }

   /**
    * The text, or the other when the text is null or empty.
    */
   public static String onEmpty( String text, String other ) {
      return isEmpty( text ) ? other : text;
   }

   /**
    * The text, or "" for null.
    */
   public static String safe( String text ) {
      return text == null ? "" : text;
   }

   /**
    * Equal, or both null.
    */
   public static boolean equal( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   /**
    * The text with its first letter in upper case.
    */
   public static String capital( String text ) {
      return isEmpty( text ) ? text : Character.toUpperCase( text.charAt( 0 ) ) + text.substring( 1 );
   }

   /**
    * The text with its first letter in lower case.
    */
   public static String uncapital( String text ) {
      return isEmpty( text ) ? text : Character.toLowerCase( text.charAt( 0 ) ) + text.substring( 1 );
   }

   /**
    * The parts of the text between the separator characters (empty parts left out); none for null.
    */
   public static List<String> tokenize( String text, String separators ) {
      List<String> tokens = new ArrayList<String>();
      if( text != null ) {
         for( StringTokenizer t = new StringTokenizer( text, separators ); t.hasMoreTokens(); ) {
            tokens.add( t.nextToken() );
         }
      }
      return tokens;
   }

   /**
    * The elements, or none for null.
    */
   public static <T> Iterable<T> iterable( Iterable<T> iterable ) {
      return iterable == null ? Collections.<T>emptyList() : iterable;
   }

   /**
    * The elements, or none for null.
    */
   public static <T> Iterable<T> iterable( T[] array ) {
      return array == null ? Collections.<T>emptyList() : Arrays.asList( array );
   }

   /**
    * The tokens of the tokenizer, in order.
    */
   public static Iterable<String> each( StringTokenizer tokenizer ) {
      List<String> tokens = new ArrayList<String>();
      while( tokenizer.hasMoreTokens() ) {
         tokens.add( tokenizer.nextToken() );
      }
      return tokens;
   }

}
