// Stand-in for the platform's report framework (not in this repository): the selection that uses
// the default report for each given document type.
package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;

import java.util.ArrayList;
import java.util.List;

public class DefaultReportSelection implements ReportSelection {

   private final List<ReportSelectionEntry> entries = new ArrayList<>();
   private final OutputFormat format;

   public DefaultReportSelection( ReportManager reportManager, Application application, List<String> documentTypes, OutputFormat format ) {
      this.format = format;
      for( String documentType : documentTypes ) {
         entries.add( new ReportSelectionEntry( documentType, new ReportDefinitionAdapter( null ) ) );
      }
   }

   public String getName() {
      return "Default";
   }

   public int size() {
      return entries.size();
   }

   public ReportSelectionEntry getSelectionEntry( int index ) {
      return entries.get( index );
   }
}
