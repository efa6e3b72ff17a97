// Stand-in for the platform's report framework (not in this repository): SimpleReport.
package com.cyteto.v20.report.simple;

public class SimpleReport {
}
