// Stand-in for the platform's key figure framework (not in this repository): identifies one
// computed value of a key figure (figure and parameters).
package com.cyteto.v20.figures;

public interface ResultId {

   FigureId getFigureId();
}
