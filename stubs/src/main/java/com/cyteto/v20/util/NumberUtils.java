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

}
