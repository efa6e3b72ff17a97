// Stand-in for the platform's report framework (not in this repository): DefaultReportSelection.
package com.cyteto.v20.report.selection.impl;

public class DefaultReportSelection implements com.cyteto.v20.report.selection.ReportSelection {
}
