// Stand-in for the platform's chart framework (not in this repository): writes the document of a
// chart result as HTML: texts, spaces, page breaks and spreadsheets in the order added. Elements of
// other kinds are written by their text (toString).
package com.cyteto.v20.chart;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DocumentWriter {

   /** Vertical space between two elements. */
   public static class Space {
   }

   /** A page break between two elements. */
   public static class PageBreak {
   }

   private final PrintWriter writer;
   private final List<Object> elements = new ArrayList<>();
   private final StringBuilder finalHTML = new StringBuilder();

   public DocumentWriter( PrintWriter writer ) {
      this.writer = writer;
   }

   public void add( Object element ) {
      // a spreadsheet is written as its worksheet selected when it is added
      elements.add( element instanceof SpreadSheet ? ( (SpreadSheet) element ).copyOfSelected() : element );
   }

   /** HTML written after all elements. */
   public void addFinalHTML( String html ) {
      finalHTML.append( html );
   }

   /** The writer the document goes to. */
   public Object getWriter() {
      return writer;
   }

   public boolean isEmpty() {
      return elements.isEmpty() && finalHTML.length() == 0;
   }

   /** Writes the elements as one HTML page. */
   public void write() {
      writer.println( "<html><body>" );
      for( Object element : elements ) {
         if( element instanceof Space ) {
            writer.println( "<br/>" );
         }
         else if( element instanceof PageBreak ) {
            writer.println( "<div style=\"page-break-after: always\"></div>" );
         }
         else if( element instanceof SpreadSheet ) {
            ( (SpreadSheet)element ).createHTML( writer );
         }
         else if( element != null ) {
            writer.println( "<p>" + element + "</p>" );
         }
      }
      writer.println( finalHTML );
      writer.println( "</body></html>" );
      writer.flush();
   }
}
