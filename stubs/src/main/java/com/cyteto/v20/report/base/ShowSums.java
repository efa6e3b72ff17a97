// Stand-in for the platform's report framework (not in this repository): where a report shows
// sums.
package com.cyteto.v20.report.base;

public enum ShowSums {

   NONE, BOTTOM
}
