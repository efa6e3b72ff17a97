// Stand-in for the platform's report framework (not in this repository): ShowSums.
package com.cyteto.v20.report.base;

public enum ShowSums {
   ;
}
