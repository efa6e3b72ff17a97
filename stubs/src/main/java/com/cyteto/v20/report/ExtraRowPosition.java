// Stand-in for the platform's report framework (not in this repository): where an extra row of a
// report goes.
package com.cyteto.v20.report;

public enum ExtraRowPosition {

   ABOVE_HEADER, BELOW_FOOTER
}
