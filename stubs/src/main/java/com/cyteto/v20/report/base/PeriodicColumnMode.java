// Stand-in for the platform's report framework (not in this repository): PeriodicColumnMode.
package com.cyteto.v20.report.base;

public enum PeriodicColumnMode {
   ;
}
