// Stand-in for the platform's key figure framework (not in this repository): computes the values
// of one key figure; registered with the FiguresManager under its figure id.
package com.cyteto.v20.figures;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;

public interface FigureFactory {

   FigureId getFigureId();

   Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge );

   boolean supportsFlatFigure();

   /** The starting value of the figure's total for a new document. */
   Result createInitialTotal( DocumentId documentId, Document document );
}
