// Stand-in for the platform's PDF writer com.cyteto.v20.format.writer.itext.PdfWriter (the platform is not
// available here): lays the output out with iText.
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.writer.IOWriter;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a PDF document: tables as tables, texts as paragraphs.
 */
public class PdfWriter extends IOWriter {

   public PdfWriter( OutputStream out ) {
      super( out );
   }

   protected void render( List<Object> content, OutputStream out ) throws IOException {
      Document document = new Document( isLandscape() ? PageSize.A4.rotate() : PageSize.A4 );
      try {
         com.lowagie.text.pdf.PdfWriter.getInstance( document, out );
      }
      catch( DocumentException ex ) {
         throw new IOException( "Cannot write PDF", ex );
      }
      document.open();
      List<Object> parts = new ArrayList<Object>();
      for( Object part : content ) {
         parts.add( part instanceof TableContent ? ((TableContent) part).rows : part );
      }
      ITextRendering.render( parts, document );
   }

}
