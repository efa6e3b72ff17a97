// Stand-in for the platform's file writer of formatted output com.cyteto.v20.format.writer.IOWriter
// (the platform is not available here).
package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the written tables (rows of cells, filled by the column count and the cells' spans),
 * texts and images, and renders them all to the stream in its format on close.
 */
public abstract class IOWriter implements Writer {

   /**
    * A closed or open table: its column count and rows.
    */
   protected static class TableContent {

      public final Table table;
      public final List<List<SimpleCell>> rows = new ArrayList<List<SimpleCell>>();
      private int filled;

      TableContent( Table table ) {
         this.table = table;
      }

      void add( SimpleCell cell ) {
         int columns = Math.max( 1, table.getColumns() );
         if( rows.isEmpty() || filled >= columns ) {
            rows.add( new ArrayList<SimpleCell>() );
            filled = 0;
         }
         rows.get( rows.size() - 1 ).add( cell );
         filled += cell.getColSpan();
      }

   }

   private final OutputStream out;
   /** TableContent, Text and Image in the order written. */
   private final List<Object> content = new ArrayList<Object>();
   private final List<TableContent> open = new ArrayList<TableContent>();
   private boolean closed;
   private com.cyteto.v20.format.token.Document page;

   protected IOWriter( OutputStream out ) {
      this.out = out;
   }

   public void write( Table table ) throws FormatterException {
      TableContent t = new TableContent( table );
      if( open.isEmpty() ) {
         content.add( t );
      }
      open.add( t );
   }

   public void write( SimpleCell cell ) throws FormatterException {
      if( open.isEmpty() ) {
         content.add( Text.line( cell.getTokenString() ) );
      }
      else {
         open.get( open.size() - 1 ).add( cell );
      }
   }

   public void write( Text text ) throws FormatterException {
      if( open.isEmpty() ) {
         content.add( text );
      }
      else {
         open.get( open.size() - 1 ).add( new SimpleCell( text.getTokenString() ) );
      }
   }

   public void write( Image image ) throws FormatterException {
      content.add( image );
   }

   /**
    * Takes the page settings of the output.
    */
   public void write( com.cyteto.v20.format.token.Document document ) throws FormatterException {
      this.page = document;
   }

   /**
    * Whether the pages lie across, as the page settings written say.
    */
   protected boolean isLandscape() {
      return page != null && page.isLandscape();
   }

   /**
    * Ends the table; a table inside another one is put into the outer one's current cell as text.
    */
   public void close( Table table ) throws FormatterException {
      if( open.isEmpty() ) {
         throw new FormatterException( "No open table" );
      }
      TableContent t = open.remove( open.size() - 1 );
      if( !open.isEmpty() ) {
         StringBuffer text = new StringBuffer();
         for( List<SimpleCell> row : t.rows ) {
            for( SimpleCell cell : row ) {
               text.append( cell.getTokenString() ).append( ' ' );
            }
         }
         open.get( open.size() - 1 ).add( new SimpleCell( text.toString().trim() ) );
      }
   }

   /**
    * Renders what was written so far (when no table is open) and flushes the stream, which stays
    * open for more.
    */
   public void flush() throws com.cyteto.v20.util.BaseIOException {
      try {
         if( open.isEmpty() && !content.isEmpty() ) {
            render( content, out );
            content.clear();
         }
         out.flush();
      }
      catch( IOException ex ) {
         throw new com.cyteto.v20.util.BaseIOException( ex );
      }
   }

   /**
    * Renders everything written and closes the stream (the platform's writer may fail here with a
    * FormatterException too: callers handle it).
    */
   public void close() throws IOException, FormatterException {
      if( closed ) {
         return;
      }
      closed = true;
      try {
         render( content, out );
      }
      finally {
         out.close();
      }
   }

   /**
    * Writes the content (TableContent, Text, Image) to the stream in the writer's format.
    */
   protected abstract void render( List<Object> content, OutputStream out ) throws IOException;

}
