// Stand-in for the platform's report framework (not in this repository): ExtraRowPosition.
package com.cyteto.v20.report;

public enum ExtraRowPosition {
   ;
}
