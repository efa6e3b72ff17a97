// Stand-in for the platform's key figure framework (not in this repository): SimpleFigureId.
package com.cyteto.v20.figures.base;

public class SimpleFigureId implements com.cyteto.v20.figures.FigureId {
}
