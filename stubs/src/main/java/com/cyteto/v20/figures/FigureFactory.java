// Stand-in for the platform's key figure framework (not in this repository): computes the values
// of one key figure; registered with the FiguresManager under its figure id.
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public interface FigureFactory {

   FigureId getFigureId();

   Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge );

   boolean supportsFlatFigure();

   /**
    * The figure's results for many documents and periods at once; null when the figure computes
    * one result at a time only.
    */
   Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents,
         Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat );

   /** The starting value of the figure's total for a new document. */
   Result createInitialTotal( DocumentId documentId, Document document );
}
