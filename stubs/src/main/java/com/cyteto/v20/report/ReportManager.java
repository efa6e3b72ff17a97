// Stand-in for the platform's report framework (not in this repository): ReportManager.
package com.cyteto.v20.report;

public class ReportManager {
}
