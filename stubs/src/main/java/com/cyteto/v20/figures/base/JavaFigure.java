// Stand-in for the platform's key figure framework (not in this repository): a key figure of a
// document field computed by Java code, given its context.
package com.cyteto.v20.figures.base;

public interface JavaFigure {

   void run( FigureContext figureContext );
}
