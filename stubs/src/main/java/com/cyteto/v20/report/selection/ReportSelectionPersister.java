// Stand-in for the platform's report framework (not in this repository): ReportSelectionPersister.
package com.cyteto.v20.report.selection;

public class ReportSelectionPersister {
}
