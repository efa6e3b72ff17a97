// Stand-in for the platform's chart framework (not in this repository): a chart whose output are
// reports, chosen per document type by a report selection.
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.ReportSelection;

import java.util.List;
import java.util.Set;

public interface ReportBasedChart {

   /** Sample templates of the documents the chart reports (entries may be null). */
   DocumentTemplate[] createReportSamples();

   boolean isDesigneableReport();

   ReportSelection getReportSelection( ChartParameters chartParameters );

   ReportSelection getReportSelection( Document chartParametersDocument );

   List<String> getDocumentTypes( ChartParameters chartParameters );

   List<ReportSelection> getAvailableReportSelections();

   void doChart( ChartParameters parameters, View view );

   /** Names of the fields the chart's reports can be sorted by. */
   Set<String> getSortableFields();
}
