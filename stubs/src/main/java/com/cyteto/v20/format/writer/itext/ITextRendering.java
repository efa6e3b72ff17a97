// Stand-in helper of the platform's PDF and RTF writers (the platform is not available here): lays
// the written content out as an iText document.
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;

import java.io.IOException;
import java.util.List;

class ITextRendering {

   private ITextRendering() {
   }

   /**
    * Adds the tables (given as their rows) and texts to the open document and closes it.
    */
   @SuppressWarnings( "unchecked" )
   static void render( List<Object> content, Document document ) throws IOException {
      try {
         for( Object part : content ) {
            if( part instanceof List ) {
               List<List<SimpleCell>> rows = (List<List<SimpleCell>>) part;
               int columns = 1;
               for( List<SimpleCell> row : rows ) {
                  int width = 0;
                  for( SimpleCell cell : row ) {
                     width += cell.getColSpan();
                  }
                  columns = Math.max( columns, width );
               }
               Table table = new Table( columns );
               for( List<SimpleCell> row : rows ) {
                  int width = 0;
                  for( SimpleCell cell : row ) {
                     Cell c = new Cell( new Paragraph( cell.getTokenString(), font( cell.isBold() ) ) );
                     c.setColspan( cell.getColSpan() );
                     table.addCell( c );
                     width += cell.getColSpan();
                  }
                  for( ; width < columns; width++ ) {
                     table.addCell( "" );
                  }
               }
               document.add( table );
            }
            else if( part instanceof Text ) {
               document.add( new Paragraph( ((Text) part).getTokenString(), font( ((Text) part).isBold() ) ) );
            }
         }
      }
      catch( DocumentException ex ) {
         throw new IOException( "Cannot lay out the document", ex );
      }
      finally {
         document.close();
      }
   }

   private static Font font( boolean bold ) {
      return new Font( Font.HELVETICA, 10, bold ? Font.BOLD : Font.NORMAL );
   }

}
