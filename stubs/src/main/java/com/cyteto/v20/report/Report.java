// Stand-in for the platform's report framework (not in this repository): a report: the rows a
// definition makes of a collection of documents (one row per document, one cell per visible
// column, a sum row for aggregated columns), written as HTML or CSV.
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.selection.ReportResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Report {

   protected final Application application;
   protected final ReportDefinition definition;
   protected final CollectionDocument data;
   protected final OutputFormat format;
   protected final String urlBase;
   protected final Document parameters;
   private String title;
   private Block reportHeader;
   private Block reportFooter;
   private Block pageHeader;

   protected Report( Application application, ReportDefinition definition, CollectionDocument data, OutputFormat format,
         String urlBase, Document parameters ) {
      this.application = application;
      this.definition = definition;
      this.data = data;
      this.format = format == null ? OutputFormat.DEFAULT : format;
      this.urlBase = urlBase;
      this.parameters = parameters;
      this.title = definition == null ? null : definition.getTitle();
   }

   /** The report of the documents by the definition, to be written in the format. */
   public static Report createReport( ReportDefinition definition, CollectionDocument data, OutputFormat format, String urlBase,
         Document parameters ) throws ParseException {
      if( definition == null ) {
         throw new ParseException( "No report definition" );
      }
      return new FormatingReport( data == null ? null : data.getApplication(), definition, data, format, urlBase, parameters );
   }

   /** A report of the list's documents for the application (parameters and URL base may be null). */
   public static Report createReport( Application application, ReportDefinition definition,
         com.cyteto.v20.document.base.DocumentList data, OutputFormat format, Document parameters, String urlBase )
         throws ParseException {
      if( definition == null ) {
         throw new ParseException( "No report definition" );
      }
      return new FormatingReport( application, definition, data.getDocuments(), format, urlBase, parameters );
   }

   /** As createReport, with the format given by its old number. */
   public static Report createReport( ReportDefinition definition, CollectionDocument data, byte format, String urlBase,
         Document parameters ) throws ParseException {
      return createReport( definition, data, OutputFormat.fromLegacy( format ), urlBase, parameters );
   }

   /** The old number of the named format (that of DEFAULT for an unknown name). */
   public static byte outputFormat( String name ) {
      try {
         return (byte)OutputFormat.forName( name ).ordinal();
      }
      catch( ClassNotFoundException ex ) {
         return (byte)OutputFormat.DEFAULT.ordinal();
      }
   }

   /** Creates the report and writes it into the output directory, with a view offering the file written. */
   public static ReportResult perform( ReportDefinition definition, CollectionDocument data, OutputFormat format,
         String outputDirectory, String downloadDirectory, Document parameters )
         throws ParseException, com.cyteto.v20.application.ApplicationException, java.io.IOException {
      Report report = createReport( definition, data, format, null, parameters );
      File file;
      try {
         file = report.write( outputDirectory );
      }
      catch( IllegalStateException ex ) {
         if( ex.getCause() instanceof java.io.IOException ) {
            throw (java.io.IOException) ex.getCause();
         }
         throw ex;
      }
      ReportResult result = new ReportResult( file );
      if( report.application != null ) {
         result.setView( new com.cyteto.v20.util.FilesetView( report.application, report.title, new File[] { file }, "_new", false, false ) );
      }
      return result;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle( String title ) {
      this.title = title;
   }

   /** The block written above the report (null: none). */
   public Block getReportHeader() {
      return reportHeader;
   }

   public void setReportHeader( Block reportHeader ) {
      this.reportHeader = reportHeader;
   }

   /** The block written below the report (null: none). */
   public Block getReportFooter() {
      return reportFooter;
   }

   public void setReportFooter( Block reportFooter ) {
      this.reportFooter = reportFooter;
   }

   /** The block written at the top of each page (null: none). */
   public Block getPageHeader() {
      return pageHeader;
   }

   public void setPageHeader( Block pageHeader ) {
      this.pageHeader = pageHeader;
   }

   public ReportDefinition getDefinition() {
      return definition;
   }

   public OutputFormat getFormat() {
      return format;
   }

   /** The caption row: one caption per visible column, followed by its sub caption when it has one. */
   public List<String> getHeader() {
      List<String> header = new ArrayList<>();
      for( ReportColumn column : definition.getColumns() ) {
         header.add( column.getCaption() + ( column.getSubCaption() == null ? "" : " " + column.getSubCaption() ) );
      }
      return header;
   }

   /** The rows: one per document, then the sum row when a visible column aggregates. */
   public List<List<String>> getRows() {
      List<ReportColumn> columns = definition.getColumns();
      List<List<String>> rows = new ArrayList<>();
      List<List<Double>> numbers = new ArrayList<>();
      for( int c = 0; c < columns.size(); ++c ) {
         numbers.add( new ArrayList<>() );
      }
      int count = data == null ? 0 : data.getDocumentCount();
      for( int i = 0; i < count; ++i ) {
         Document document = data.getDocument( i );
         List<String> row = new ArrayList<>();
         for( int c = 0; c < columns.size(); ++c ) {
            Value value = document.getValue( columns.get( c ).getFieldName() );
            // a linked document by its caption, as the host shows it
            row.add( value == null || value.isNull() ? "" : application == null ? value.toString()
               : com.cyteto.v20.document.util.DocumentUtils.formatAndLocalize( application, value, null ) );
            if( value != null && !value.isNull() && ( value.getType() == Value.TYPE_INT || value.getType() == Value.TYPE_DOUBLE ) ) {
               numbers.get( c ).add( value.doubleValue() );
            }
         }
         rows.add( row );
      }
      if( definition.getShowTotals() != ShowSums.NONE ) {
         List<String> sums = new ArrayList<>();
         boolean any = false;
         for( int c = 0; c < columns.size(); ++c ) {
            Double sum = Aggregator.aggregate( columns.get( c ).getAggregate(), numbers.get( c ) );
            any = any || sum != null;
            sums.add( sum == null ? "" : new Value( sum ).toString() );
         }
         if( any ) {
            rows.add( sums );
         }
      }
      return rows;
   }

   /** File name of the written report, without extension. */
   protected String getFilePrefix() {
      String name = definition.getName() == null ? "Report" : definition.getName();
      return name.replaceAll( "[^A-Za-z0-9_.-]", "_" );
   }

   /** Writes the report (CSV for CSV output, else HTML) into the directory; returns the file. */
   public File write( String directory ) {
      File dir = new File( directory );
      dir.mkdirs();
      boolean csv = format == OutputFormat.CSV;
      File file = new File( dir, getFilePrefix() + ( csv ? ".csv" : ".html" ) );
      try( PrintWriter out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) ) ) {
         if( csv ) {
            writeCsv( out );
         }
         else {
            writeHtml( out );
         }
      }
      catch( IOException ex ) {
         throw new IllegalStateException( "Cannot write report " + file, ex );
      }
      return file;
   }

   /** Writes the report into the directory; returns the written files. */
   public com.cyteto.v20.util.Fileset generate( String directory )
      throws java.io.IOException, com.cyteto.v20.application.ApplicationException {
      com.cyteto.v20.util.Fileset files = new com.cyteto.v20.util.Fileset( directory, false );
      files.add( write( directory ) );
      return files;
   }

   protected void writeCsv( PrintWriter out ) {
      out.println( csvLine( getHeader() ) );
      for( List<String> row : getRows() ) {
         out.println( csvLine( row ) );
      }
   }

   private static String csvLine( List<String> cells ) {
      StringBuilder sb = new StringBuilder();
      for( String cell : cells ) {
         if( sb.length() > 0 ) {
            sb.append( ';' );
         }
         sb.append( '"' ).append( cell.replace( "\"", "\"\"" ) ).append( '"' );
      }
      return sb.toString();
   }

   protected void writeHtml( PrintWriter out ) {
      out.println( "<html><body>" );
      writeHtmlBody( out );
      out.println( "</body></html>" );
   }

   protected void writeHtmlBody( PrintWriter out ) {
      writeBlock( pageHeader, out );
      writeBlock( reportHeader, out );
      if( title != null ) {
         out.println( "<h1>" + escape( title ) + "</h1>" );
      }
      out.println( "<table border=\"1\">" );
      out.print( "<tr>" );
      for( String caption : getHeader() ) {
         out.print( "<th>" + escape( caption ) + "</th>" );
      }
      out.println( "</tr>" );
      for( List<String> row : getRows() ) {
         out.print( "<tr>" );
         for( String cell : row ) {
            out.print( "<td>" + escape( cell ) + "</td>" );
         }
         out.println( "</tr>" );
      }
      out.println( "</table>" );
      writeBlock( reportFooter, out );
   }

   /** Writes the texts and cells of a header or footer block, one paragraph per token. */
   protected static void writeBlock( Block block, PrintWriter out ) {
      if( block == null ) {
         return;
      }
      for( Object token : block.evaluate( null ).getTokens() ) {
         String text = token instanceof com.cyteto.v20.format.token.Cell ? ( (com.cyteto.v20.format.token.Cell)token ).getTokenString()
               : token instanceof com.cyteto.v20.format.token.Text ? ( (com.cyteto.v20.format.token.Text)token ).getTokenString() : null;
         if( text != null ) {
            out.println( "<p>" + escape( text ) + "</p>" );
         }
      }
   }

   protected static String escape( String s ) {
      return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
   }
}
