// Stand-in for the platform's key figure framework (not in this repository): FigureParam.
package com.cyteto.v20.figures;

public interface FigureParam {
}
