// Stand-in for the platform's key figure framework (not in this repository): over which time a key
// figure is computed.
package com.cyteto.v20.figures.constants;

public enum FigureRange {

   DEFAULT, TOTAL, PERIOD, ACCUMULATED
}
