// Stand-in for the platform's HTML writer com.cyteto.v20.format.writer.view.HtmlWriter (the
// platform is not available here).
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes an HTML page: tables as table elements, texts as paragraphs, images as img elements.
 */
public class HtmlWriter extends IOWriter {

   private WebBasedApplication application;

   public HtmlWriter( OutputStream out ) {
      super( out );
   }

   /**
    * The web application that serves the page: its images are then named relative to the page,
    * which lies in the same download directory. (The platform's writer may fail here: callers
    * handle a FormatterException.)
    */
   public void setApplication( WebBasedApplication application ) throws com.cyteto.v20.format.FormatterException {
      this.application = application;
   }

   private static String escape( String text ) {
      return text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
   }

   protected void render( List<Object> content, OutputStream out ) throws IOException {
      Writer html = new OutputStreamWriter( out, "UTF-8" );
      html.write( "<html><head><meta charset=\"UTF-8\"></head><body>\n" );
      for( Object part : content ) {
         if( part instanceof TableContent ) {
            TableContent table = (TableContent) part;
            html.write( "<table border=\"" + table.table.getBorder() + "\" cellpadding=\""
                        + table.table.getCellpadding() + "\">\n" );
            for( List<SimpleCell> row : table.rows ) {
               html.write( "<tr>" );
               for( SimpleCell cell : row ) {
                  String text = escape( cell.getTokenString() );
                  html.write( "<td" + (cell.getColSpan() > 1 ? " colspan=\"" + cell.getColSpan() + "\"" : "") + ">"
                              + (cell.isBold() ? "<b>" + text + "</b>" : text) + "</td>" );
               }
               html.write( "</tr>\n" );
            }
            html.write( "</table>\n" );
         }
         else if( part instanceof Text ) {
            String text = escape( ((Text) part).getTokenString() );
            html.write( "<p>" + (((Text) part).isBold() ? "<b>" + text + "</b>" : text) + "</p>\n" );
         }
         else if( part instanceof Image ) {
            String source = ((Image) part).getSource();
            if( application != null ) {
               source = new java.io.File( source ).getName();
            }
            html.write( "<img src=\"" + escape( source ) + "\"/>\n" );
         }
      }
      html.write( "</body></html>\n" );
      html.flush();
   }

}
