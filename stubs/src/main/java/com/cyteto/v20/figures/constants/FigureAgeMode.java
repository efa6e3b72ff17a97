// Stand-in for the platform's key figure framework (not in this repository): named ages a cached
// key figure value may have.
package com.cyteto.v20.figures.constants;

public enum FigureAgeMode {

   CURRENT, VIEW_DISPLAY, REPORT_DISPLAY
}
