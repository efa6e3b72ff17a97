// Stand-in for the platform's report framework (not in this repository): DefaultReport.
package com.cyteto.v20.report;

public enum DefaultReport {
   ;
}
