// Stand-in for iText 1.x's RTF writer com.lowagie.text.rtf.RtfWriter (iText 2.1.7, served here, has
// only its successor RtfWriter2): hands on to the real RtfWriter2.
package com.lowagie.text.rtf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;

import java.io.OutputStream;

public class RtfWriter extends RtfWriter2 {

   protected RtfWriter( Document doc, OutputStream os ) {
      super( doc, os );
   }

   /**
    * A writer that writes the document as RTF to the stream.
    */
   public static RtfWriter getInstance( Document doc, OutputStream os ) {
      return new RtfWriter( doc, os );
   }

   /**
    * Lays the pages out across (landscape) or upright: turns the document's page size on its side
    * where it does not lie so.
    */
   public void setLandscape( boolean landscape ) {
      Rectangle size = document.getPageSize();
      if( landscape == (size.getWidth() < size.getHeight()) ) {
         document.setPageSize( size.rotate() );
      }
   }

}
