// Stand-in for the platform's report framework (not in this repository): ReportUtils.
package com.cyteto.v20.report;

public class ReportUtils {
}
