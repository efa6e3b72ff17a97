// Stand-in for the platform's key figure framework (not in this repository): FigureType.
package com.cyteto.v20.figures;

public interface FigureType {
}
