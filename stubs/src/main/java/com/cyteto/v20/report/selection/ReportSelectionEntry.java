// Stand-in for the platform's report framework (not in this repository): which report definition a
// report selection uses for one document type.
package com.cyteto.v20.report.selection;

import com.cyteto.v20.report.ReportDefinitionAdapter;

public class ReportSelectionEntry {

   private final String documentType;
   private final ReportDefinitionAdapter reportDefinition;

   public ReportSelectionEntry( String documentType, ReportDefinitionAdapter reportDefinition ) {
      this.documentType = documentType;
      this.reportDefinition = reportDefinition;
   }

   public String getDocumentType() {
      return documentType;
   }

   public ReportDefinitionAdapter getReportDefinition() {
      return reportDefinition;
   }
}
