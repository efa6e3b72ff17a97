// Stand-in for the platform's key figure framework (not in this repository): FigureAgeMode.
package com.cyteto.v20.figures.constants;

public enum FigureAgeMode {
   ;
}
