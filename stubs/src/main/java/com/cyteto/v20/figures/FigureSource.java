// Stand-in for the platform's key figure framework (not in this repository): FigureSource.
package com.cyteto.v20.figures;

public interface FigureSource {
}
