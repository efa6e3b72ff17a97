// Stand-in for the platform's report framework (not in this repository): StandardReport.
package com.cyteto.v20.report.definition;

public class StandardReport extends com.cyteto.v20.report.ReportDefinition {
}
