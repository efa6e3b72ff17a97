// Stand-in for the platform's report framework (not in this repository): a report definition the
// code fills itself (columns, layout), or one read from a stored report document.
package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.report.ReportDefinition;

public class BasicReportDefinition extends ReportDefinition {

   private boolean international;
   private int linesPerPage;
   private boolean pageCounter;
   private boolean sumsOnly;

   public BasicReportDefinition( String name, Application application ) {
      super( name );
   }

   public BasicReportDefinition( Document document ) {
      super( document );
   }

   public void setInternational( boolean international ) {
      this.international = international;
   }

   public void setLinesPerPage( int linesPerPage ) {
      this.linesPerPage = linesPerPage;
   }

   public void setPageCounter( boolean pageCounter ) {
      this.pageCounter = pageCounter;
   }

   /** Only sum rows are shown. */
   public void setSumsOnly( boolean sumsOnly ) {
      this.sumsOnly = sumsOnly;
   }

}
