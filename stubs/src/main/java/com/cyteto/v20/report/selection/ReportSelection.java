// Stand-in for the platform's report framework (not in this repository): a named choice of report
// definitions, one per document type.
package com.cyteto.v20.report.selection;

public interface ReportSelection {

   String getName();

   int size();

   ReportSelectionEntry getSelectionEntry( int index );
}
