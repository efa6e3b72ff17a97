// Stand-in for the platform's key figure framework (not in this repository): FigureRange.
package com.cyteto.v20.figures.constants;

public enum FigureRange {
   ;
}
