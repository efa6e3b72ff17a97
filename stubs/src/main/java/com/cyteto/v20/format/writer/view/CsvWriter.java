// Stand-in for the platform's CSV writer com.cyteto.v20.format.writer.view.CsvWriter (the platform
// is not available here).
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes each table row as a line of values separated by the column separator (";" unless set);
 * values holding the separator, quotes or line breaks (or all, if asked) are quoted. Texts are
 * lines of their own.
 */
public class CsvWriter extends IOWriter {

   private final Writer target;
   private String colSep = ";";
   private boolean alwaysQuote;

   public CsvWriter( OutputStream out ) {
      this( new OutputStreamWriter( out, java.nio.charset.Charset.forName( "UTF-8" ) ) );
   }

   public CsvWriter( Writer target ) {
      super( new OutputStream() {
         public void write( int b ) {
         }
      } );
      this.target = target;
   }

   public void setColSep( String colSep ) {
      this.colSep = colSep;
   }

   public void setUseAlwaysQuots( boolean alwaysQuote ) {
      this.alwaysQuote = alwaysQuote;
   }

   private String quote( String value ) {
      String v = value == null ? "" : value;
      if( alwaysQuote || v.contains( colSep ) || v.contains( "\"" ) || v.contains( "\n" ) ) {
         return "\"" + v.replace( "\"", "\"\"" ) + "\"";
      }
      return v;
   }

   public void flush() throws com.cyteto.v20.util.BaseIOException {
      super.flush();
      try {
         target.flush();
      }
      catch( IOException ex ) {
         throw new com.cyteto.v20.util.BaseIOException( ex );
      }
   }

   protected void render( List<Object> content, OutputStream out ) throws IOException {
      for( Object part : content ) {
         if( part instanceof TableContent ) {
            for( List<SimpleCell> row : ((TableContent) part).rows ) {
               StringBuffer line = new StringBuffer();
               for( int i = 0; i < row.size(); i++ ) {
                  if( i > 0 ) {
                     line.append( colSep );
                  }
                  line.append( quote( row.get( i ).getTokenString() ) );
                  for( int s = 1; s < row.get( i ).getColSpan(); s++ ) {
                     line.append( colSep );
                  }
               }
               target.write( line.toString() );
               target.write( "\r\n" );
            }
         }
         else if( part instanceof Text ) {
            target.write( quote( ((Text) part).getTokenString() ) );
            target.write( "\r\n" );
         }
      }
   }

   /** Renders what is left and closes the target. */
   public void close() throws IOException, com.cyteto.v20.format.FormatterException {
      super.close();
      target.close();
   }

}
