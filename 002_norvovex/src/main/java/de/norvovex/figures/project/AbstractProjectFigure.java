/*
 * Base for project figures. It declares every subclass as supporting flat figures and gives
 * createBulk a default, leaving create, getFigureId and createInitialTotal to each subclass.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public abstract class AbstractProjectFigure implements FigureFactory {

    @Override
    public boolean supportsFlatFigure() {
        // Holds for every project figure that does not override it.
        return true;
    }


    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents,
        Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge,
        boolean isFlat ) {
        // The default bulk path returns null for any arguments, not an empty collection. Callers
        // of a subclass that does not override it receive null.
        return null;
    }

}
