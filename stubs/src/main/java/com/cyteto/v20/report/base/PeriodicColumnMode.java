// Stand-in for the platform's report framework (not in this repository): how a periodic report
// column repeats over the report's periods.
package com.cyteto.v20.report.base;

public enum PeriodicColumnMode {

   DEFAULT, NONE, ACCUMULATED
}
