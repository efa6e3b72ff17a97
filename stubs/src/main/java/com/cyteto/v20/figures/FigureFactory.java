// Stand-in for the platform's key figure framework (not in this repository): computes the values
// of one key figure; registered with the FiguresManager under its figure id.
package com.cyteto.v20.figures;

public interface FigureFactory {

   FigureId getFigureId();

   Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge );

   boolean supportsFlatFigure();
}
