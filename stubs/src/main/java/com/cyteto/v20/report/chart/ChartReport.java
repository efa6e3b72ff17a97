// Stand-in for the platform's report framework (not in this repository): ChartReport.
package com.cyteto.v20.report.chart;

public class ChartReport {
}
