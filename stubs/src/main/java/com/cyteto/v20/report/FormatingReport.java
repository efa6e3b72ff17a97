// Stand-in for the platform's report framework (not in this repository): the report that formats
// its rows for an output format (see Report).
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

public class FormatingReport extends Report {

   /** The text formats a report is laid out for. */
   public enum Format {
      CSV, RTF
   }

   FormatingReport( Application application, ReportDefinition definition, CollectionDocument data, OutputFormat format,
         String urlBase, Document parameters ) {
      super( application, definition, data, format, urlBase, parameters );
   }

   /**
    * A report of the list's documents laid out for the text format (the parameters may be null).
    * The two layout switches of the platform (header and sums) are kept by it; the stand-in lays
    * out the header line and the rows always.
    */
   public FormatingReport( Application application, com.cyteto.v20.document.base.DocumentList data, ReportDefinition definition,
         Document parameters, Format textFormat, String urlBase, boolean withHeader, boolean withSums, OutputFormat format )
         throws com.cyteto.v20.parser.report.ParseException {
      this( application, checked( definition ), data.getDocuments(), format, urlBase, parameters );
   }

   private static ReportDefinition checked( ReportDefinition definition ) throws com.cyteto.v20.parser.report.ParseException {
      if( definition == null ) {
         throw new com.cyteto.v20.parser.report.ParseException( "No report definition" );
      }
      return definition;
   }

   /**
    * Writes the report as a table (header line, then the rows) into the writer's document; with
    * flush the writer writes out what it holds.
    */
   public static void write( FormatingReport report, com.cyteto.v20.format.writer.IOWriter writer, boolean flush )
         throws java.io.IOException, com.cyteto.v20.application.ApplicationException {
      java.util.List<String> header = report.getHeader();
      com.cyteto.v20.format.token.Table table = new com.cyteto.v20.format.token.Table( header.size() );
      try {
         writer.write( table );
         for( String caption : header ) {
            writer.write( new com.cyteto.v20.format.token.SimpleCell( caption ) );
         }
         for( java.util.List<String> row : report.getRows() ) {
            for( String cell : row ) {
               writer.write( new com.cyteto.v20.format.token.SimpleCell( cell ) );
            }
         }
         writer.close( table );
         if( flush ) {
            writer.flush();
         }
      }
      catch( com.cyteto.v20.application.BsmException ex ) {
         throw new java.io.IOException( ex.getMessage(), ex );
      }
   }
}
