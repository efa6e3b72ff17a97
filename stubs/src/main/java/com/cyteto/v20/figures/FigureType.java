// Stand-in for the platform's key figure framework (not in this repository): the kind of a key
// figure (time, turnover, cost, ...).
package com.cyteto.v20.figures;

public interface FigureType {

   String getName();
}
