// Stand-in for the platform's com.cyteto.v20.util.NumberUtils (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.text.NumberFormat;

public class NumberUtils {

   /**
    * The number with grouping separators of the default locale, e.g. "1,234,567".
    */
   public static String formatInt( long value ) {
      return NumberFormat.getIntegerInstance().format( value );
   }

   /**
    * The number with grouping separators and two decimals in the default locale, e.g. "1,234.50".
    */
   public static String formatNumber( double value ) {
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMinimumFractionDigits( 2 );
      format.setMaximumFractionDigits( 2 );
      return format.format( value );
   }

   /**
    * The whole number written in the text (surrounding blanks ignored); throws a
    * NumberFormatException when the text is no whole number.
    */
   public static Number parseInt( String text ) {
      return Integer.valueOf( text.trim() );
   }

}
