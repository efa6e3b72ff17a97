// Stand-in for the platform's fixed background colour
// com.cyteto.v20.document.format.SimpleColorFormat (the platform is not available here).
package com.cyteto.v20.document.format;

import java.awt.Color;

/**
 * The look of a value with a fixed background colour.
 */
public class SimpleColorFormat extends ValueBasedFormatImpl {

   public SimpleColorFormat( Color color ) {
      setBackgroundColor( color );
   }

}
