// Stand-in for the platform's report framework (not in this repository): BasicReportDefinition.
package com.cyteto.v20.report.definition;

public class BasicReportDefinition extends com.cyteto.v20.report.ReportDefinition {
}
