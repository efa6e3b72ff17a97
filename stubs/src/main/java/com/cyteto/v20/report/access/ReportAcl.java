// Stand-in for the platform's report framework (not in this repository): ReportAcl.
package com.cyteto.v20.report.access;

public interface ReportAcl {
}
