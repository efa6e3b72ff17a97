// Stand-in for the platform's report framework (not in this repository): several reports written
// one after the other into one output (with page breaks where asked).
package com.cyteto.v20.report;

import com.cyteto.v20.format.Block;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CompoundReport {

   private final String name;
   private final List<Object> parts = new ArrayList<>();
   private final List<Boolean> pageBreaks = new ArrayList<>();
   private boolean singlePagePerReport;
   private Block reportFooter;

   public CompoundReport( String name ) {
      this.name = name;
   }

   public void add( Report report, boolean pageBreak ) {
      parts.add( report );
      pageBreaks.add( pageBreak );
   }

   public void add( CompoundReport report, boolean pageBreak ) {
      parts.add( report );
      pageBreaks.add( pageBreak );
   }

   /** Each report starts on a page of its own. */
   public void setSinglePagePerReport( boolean singlePagePerReport ) {
      this.singlePagePerReport = singlePagePerReport;
   }

   /** The block written below all reports (null: none). */
   public Block getReportFooter() {
      return reportFooter;
   }

   public void setReportFooter( Block reportFooter ) {
      this.reportFooter = reportFooter;
   }

   /** Writes all reports as one HTML file into the directory; returns the file. */
   public File write( String directory ) {
      // a report without a title is written under a name of its own
      String fileName = name == null || name.trim().isEmpty() ? "report" + System.nanoTime() : name;
      return write( new File( directory ), fileName.replaceAll( "[^A-Za-z0-9_.-]", "_" ) + ".html" );
   }

   private File write( File dir, String fileName ) {
      dir.mkdirs();
      File file = new File( dir, fileName );
      try( PrintWriter out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) ) ) {
         out.println( "<html><body>" );
         writeParts( out );
         Report.writeBlock( reportFooter, out );
         out.println( "</body></html>" );
      }
      catch( IOException ex ) {
         throw new IllegalStateException( "Cannot write report " + file, ex );
      }
      return file;
   }

   /** Writes all reports into the directory; returns the written files. */
   public com.cyteto.v20.util.Fileset generate( String directory )
      throws java.io.IOException, com.cyteto.v20.application.ApplicationException {
      com.cyteto.v20.util.Fileset files = new com.cyteto.v20.util.Fileset( directory, false );
      files.add( write( directory ) );
      return files;
   }

   /**
    * Writes all reports as one HTML file named fileName into the folder (taken within the
    * directory unless it is absolute); returns the written files.
    */
   public com.cyteto.v20.util.Fileset generate( String directory, String folder, String fileName )
      throws java.io.IOException, com.cyteto.v20.application.ApplicationException {
      File dir = new File( folder ).isAbsolute() ? new File( folder ) : new File( directory, folder );
      String file = fileName.replaceAll( "[^A-Za-z0-9_.-]", "_" );
      com.cyteto.v20.util.Fileset files = new com.cyteto.v20.util.Fileset( dir.getPath(), false );
      files.add( write( dir, file.endsWith( ".html" ) ? file : file + ".html" ) );
      return files;
   }

   private void writeParts( PrintWriter out ) {
      for( int i = 0; i < parts.size(); ++i ) {
         if( i > 0 && ( singlePagePerReport || pageBreaks.get( i - 1 ) ) ) {
            out.println( "<div style=\"page-break-after: always\"></div>" );
         }
         Object part = parts.get( i );
         if( part instanceof Report ) {
            ( (Report)part ).writeHtmlBody( out );
         }
         else {
            ( (CompoundReport)part ).writeParts( out );
         }
      }
   }
}
