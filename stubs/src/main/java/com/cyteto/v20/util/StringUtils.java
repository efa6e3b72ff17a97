// Stand-in for the platform's string helpers com.cyteto.v20.util.StringUtils (the platform is not
// available here); holds only the members written so far.
package com.cyteto.v20.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class StringUtils {

   private StringUtils() {
   }

   /** The text count times in a row ("" for a count below 1). */
   public static String repeat( String text, int count ) {
      StringBuilder result = new StringBuilder();
      for( int i = 0; i < count; i++ ) {
         result.append( text );
      }
      return result.toString();
   }

   /**
    * The text as a field of a delimited file: each quote in it doubled and, where enclose is set,
    * the whole put between quotes (null counts as empty).
    */
   public static String encode( String text, String quote, boolean enclose ) {
      String result = text == null ? "" : text.replace( quote, quote + quote );
      return enclose ? quote + result + quote : result;
   }

   /**
    * The text in quoted-printable style: each character outside the safe ones is written as the
    * escape followed by two hex digits per byte of its encoding (UTF-8 when none is given).
    */
   public static String encodeQP( String text, String encoding, String safe, char escape ) {
      StringBuilder result = new StringBuilder();
      java.nio.charset.Charset charset = encoding == null ? java.nio.charset.StandardCharsets.UTF_8
            : java.nio.charset.Charset.forName( encoding );
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         if( c != escape && safe.indexOf( c ) >= 0 ) {
            result.append( c );
         }
         else {
            for( byte b : String.valueOf( c ).getBytes( charset ) ) {
               result.append( escape ).append( String.format( "%02X", b & 0xff ) );
            }
         }
      }
      return result.toString();
   }

   /**
    * The text encodeQP wrote (UTF-8).
    */
   public static String decodeQP( String text, char escape ) {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         if( c == escape && i + 2 < text.length() ) {
            bytes.write( Integer.parseInt( text.substring( i + 1, i + 3 ), 16 ) );
            i += 2;
         }
         else {
            byte[] b = String.valueOf( c ).getBytes( java.nio.charset.StandardCharsets.UTF_8 );
            bytes.write( b, 0, b.length );
         }
      }
      return new String( bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8 );
   }

   /**
    * The text before the first occurrence of the separator; the whole text if it does not occur.
    */
   public static String before( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? text : text.substring( 0, index );
   }

   /**
    * The text after the first occurrence of the separator; "" if it does not occur.
    */
   public static String after( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? "" : text.substring( index + separator.length() );
   }

   /** Where cutToFit shortens a text: at its begin, in its middle or at its end. */
   public static final int CUT_BEGIN = 0;
   public static final int CUT_MIDDLE = 1;
   public static final int CUT_END = 2;

   /**
    * The text shortened to at most the length, the cut marked by the filler (e.g. "..."); a text
    * that fits is returned as it is.
    */
   public static String cutToFit( String text, int length, int where, String filler ) {
      if( text == null || text.length() <= length ) {
         return text;
      }
      int keep = Math.max( 0, length - filler.length() );
      if( where == CUT_BEGIN ) {
         return filler + text.substring( text.length() - keep );
      }
      if( where == CUT_MIDDLE ) {
         int head = ( keep + 1 ) / 2;
         return text.substring( 0, head ) + filler + text.substring( text.length() - ( keep - head ) );
      }
      return text.substring( 0, keep ) + filler;
   }

   /**
    * The number rounded half up to the number of decimals, e.g. 2.005 with 2 gives "2.01" (no number: "NaN").
    */
   public static String printPrecision( double value, int decimals ) {
      if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
         return String.valueOf( value );
      }
      return BigDecimal.valueOf( value ).setScale( decimals, RoundingMode.HALF_UP ).toPlainString();
   }

   /**
    * The number in the format, with exactly the number of decimals.
    */
   public static String printPrecision( double value, int decimals, DecimalFormat format ) {
      DecimalFormat copy = (DecimalFormat) format.clone();
      copy.setMinimumFractionDigits( decimals );
      copy.setMaximumFractionDigits( decimals );
      copy.setRoundingMode( RoundingMode.HALF_UP );
      return copy.format( value );
   }

   /**
    * The number with exactly the number of decimals, in the given format, else in the locale's
    * format, else plain.
    */
   public static String printPrecision( double value, int decimals, java.util.Locale locale, java.text.NumberFormat format ) {
      if( format == null && locale == null ) {
         return printPrecision( value, decimals );
      }
      java.text.NumberFormat copy = (java.text.NumberFormat) ( format != null ? format : java.text.NumberFormat.getNumberInstance( locale ) ).clone();
      copy.setMinimumFractionDigits( decimals );
      copy.setMaximumFractionDigits( decimals );
      copy.setRoundingMode( RoundingMode.HALF_UP );
      return copy.format( value );
   }

   /**
    * The text with the escape character and each of the characters written as the escape character
    * and two hex digits of the character (UTF-8 bytes), as quoted printable does with '='.
    */
   public static String encodeQP( String text, String characters, byte escape ) {
      if( text == null ) {
         return null;
      }
      StringBuilder result = new StringBuilder();
      for( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         if( c == (char) escape || characters.indexOf( c ) >= 0 ) {
            for( byte b : String.valueOf( c ).getBytes( java.nio.charset.StandardCharsets.UTF_8 ) ) {
               result.append( (char) escape ).append( String.format( "%02X", b & 0xff ) );
            }
         } else {
            result.append( c );
         }
      }
      return result.toString();
   }

   /**
    * The text encodeQP was given.
    */
   public static String decodeQP( String text, byte escape ) {
      if( text == null ) {
         return null;
      }
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      byte[] in = text.getBytes( java.nio.charset.StandardCharsets.UTF_8 );
      for( int i = 0; i < in.length; i++ ) {
         if( in[i] == escape && i + 2 < in.length ) {
            bytes.write( Integer.parseInt( new String( in, i + 1, 2, java.nio.charset.StandardCharsets.US_ASCII ), 16 ) );
            i += 2;
         } else {
            bytes.write( in[i] );
         }
      }
      return new String( bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8 );
   }

   /**
    * The text with every occurrence of from changed to to.
    */
   public static String change( String from, String to, String text ) {
      return text == null ? null : text.replace( from, to );
   }

   /**
    * The text with every occurrence of from replaced by to.
    */
   public static String replace( String text, String from, String to ) {
      return text == null ? null : text.replace( from, to );
   }

   /**
    * The number with leading zeros up to the number of digits, e.g. 7 with 3 gives "007".
    */
   public static String writeDigits( int value, int digits ) {
      StringBuilder result = new StringBuilder( String.valueOf( Math.abs( value ) ) );
      while( result.length() < digits ) {
         result.insert( 0, '0' );
      }
      return value < 0 ? "-" + result : result.toString();
   }

   /**
    * The text before the last separator (the whole text without one).
    */
   public static String beforeLast( String text, char separator ) {
      int index = text.lastIndexOf( separator );
      return index < 0 ? text : text.substring( 0, index );
   }

   /**
    * The text after the last separator ("" without one).
    */
   public static String afterLast( String text, char separator ) {
      int index = text.lastIndexOf( separator );
      return index < 0 ? "" : text.substring( index + 1 );
   }

   /**
    * The text before the first separator (the whole text without one).
    */
   public static String beforeFirst( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? text : text.substring( 0, index );
   }

   /**
    * The text after the first separator ("" without one).
    */
   public static String afterFirst( String text, String separator ) {
      int index = text.indexOf( separator );
      return index < 0 ? "" : text.substring( index + separator.length() );
   }

   /**
    * Compares the texts as equal does (case, trimming, null as empty): negative, 0 or positive;
    * null comes first.
    */
   public static int compare( String a, String b, boolean caseSensitive, boolean trim, boolean nullIsEmpty ) {
      if( nullIsEmpty ) {
         a = a == null ? "" : a;
         b = b == null ? "" : b;
      }
      if( a == null || b == null ) {
         return a == b ? 0 : a == null ? -1 : 1;
      }
      if( trim ) {
         a = a.trim();
         b = b.trim();
      }
      return caseSensitive ? a.compareTo( b ) : a.compareToIgnoreCase( b );
   }

   /**
    * Compares as the other compare; with numbers, digit runs are compared by their number ("1.2"
    * before "1.10"), and with a collator the other parts by the collator.
    */
   public static int compare( String a, String b, boolean caseSensitive, boolean trim, boolean nullIsEmpty,
      boolean numbers, java.text.Collator collator ) {
      if( !numbers && collator == null ) {
         return compare( a, b, caseSensitive, trim, nullIsEmpty );
      }
      if( nullIsEmpty ) {
         a = a == null ? "" : a;
         b = b == null ? "" : b;
      }
      if( a == null || b == null ) {
         return a == b ? 0 : a == null ? -1 : 1;
      }
      if( trim ) {
         a = a.trim();
         b = b.trim();
      }
      if( !caseSensitive ) {
         a = a.toLowerCase();
         b = b.toLowerCase();
      }
      java.util.regex.Matcher ma = java.util.regex.Pattern.compile( numbers ? "\\d+|\\D+" : ".+" ).matcher( a );
      java.util.regex.Matcher mb = java.util.regex.Pattern.compile( numbers ? "\\d+|\\D+" : ".+" ).matcher( b );
      while( ma.find() && mb.find() ) {
         String pa = ma.group();
         String pb = mb.group();
         int result;
         if( numbers && Character.isDigit( pa.charAt( 0 ) ) && Character.isDigit( pb.charAt( 0 ) ) ) {
            result = new java.math.BigInteger( pa ).compareTo( new java.math.BigInteger( pb ) );
         } else {
            result = collator != null ? collator.compare( pa, pb ) : pa.compareTo( pb );
         }
         if( result != 0 ) {
            return result;
         }
      }
      return Integer.compare( a.length(), b.length() );
   }

   public static boolean isEmpty( String text ) {
      return text == null || text.isEmpty();
   }

   /**
    * Whether the texts are equal: with or without regard to case, trimmed or not, and with null
    * taken as the empty text or not.
    */
   public static boolean equal( String a, String b, boolean caseSensitive, boolean trim, boolean nullIsEmpty ) {
      if( nullIsEmpty ) {
         a = a == null ? "" : a;
         b = b == null ? "" : b;
      }
      if( a == null || b == null ) {
         return a == b;
      }
      if( trim ) {
         a = a.trim();
         b = b.trim();
      }
      return caseSensitive ? a.equals( b ) : a.equalsIgnoreCase( b );
   }

   /**
    * The text as XML character data: &amp;, &lt;, &gt; escaped, and quotes too when it goes into an
    * attribute; with nonAscii characters beyond ASCII as character references (the encoding is the
    * document's and needs nothing else here).
    */
   public static String encodeXML( String text, String encoding, boolean attribute, boolean nonAscii ) {
      if( text == null ) {
         return null;
      }
      StringBuilder result = new StringBuilder();
      for( char c : text.toCharArray() ) {
         if( c == '&' ) {
            result.append( "&amp;" );
         }
         else if( c == '<' ) {
            result.append( "&lt;" );
         }
         else if( c == '>' ) {
            result.append( "&gt;" );
         }
         else if( attribute && c == '"' ) {
            result.append( "&quot;" );
         }
         else if( attribute && c == '\'' ) {
            result.append( "&apos;" );
         }
         else if( nonAscii && c > 127 ) {
            result.append( "&#" ).append( (int) c ).append( ';' );
         }
         else {
            result.append( c );
         }
      }
      return result.toString();
   }

   /**
    * The text with every character a file name may not hold (path separators, : * ? " < > | and
    * control characters) replaced by an underscore.
    */
   /** The text with every character that cannot be printed (control characters) replaced by the given one. */
   public static String debugPrintable( String text, char replacement ) {
      return text == null ? null : text.replaceAll( "\\p{Cntrl}", String.valueOf( replacement ) );
   }

   /** Whether there is a text and it is not empty. */
   public static boolean isNotEmpty( String text ) {
      return !isEmpty( text );
   }

   public static String purifyFileName( String name ) {
      return name == null ? null : name.replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" );
   }

   /**
    * Hours as text: CLASSIC with the given decimals (e.g. "7.50"), INDUSTRIAL as hours:minutes
    * (e.g. "7:30").
    */
   public static String formatDuration( double hours, int decimals, DurationDisplayStyle style ) {
      if( style == DurationDisplayStyle.INDUSTRIAL ) {
         long minutes = Math.round( Math.abs( hours ) * 60 );
         return ( hours < 0 && minutes > 0 ? "-" : "" ) + minutes / 60 + ":" + ( minutes % 60 < 10 ? "0" : "" ) + minutes % 60;
      }
      return String.format( java.util.Locale.ROOT, "%." + decimals + "f", hours );
   }


   /** The text with every occurrence of part removed; null stays null. */
   public static String trimAll( String text, String part ) {
      return text == null ? null : text.replace( part, "" );
   }
}
