// Stand-in for the platform's adapter com.cyteto.v20.document.util.StringToValueAdapter (the
// platform is not available here): turns texts into text values for a value list.
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Value;

public class StringToValueAdapter {

   /** The text as a text value. */
   public Value adapt( Object item ) {
      return new Value( item == null ? null : item.toString() );
   }
}
