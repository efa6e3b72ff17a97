// Stand-in for the platform's report framework (not in this repository): ReportSelection.
package com.cyteto.v20.report.selection;

public interface ReportSelection {
}
