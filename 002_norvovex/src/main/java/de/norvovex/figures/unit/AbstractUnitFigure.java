/*
 * Shared base for figure factories that reports flat-figure support as true and answers bulk
 * requests with null instead of a result collection. The remaining FigureFactory methods are left
 * to subclasses.
 */
package de.norvovex.figures.unit;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public abstract class AbstractUnitFigure implements FigureFactory {

    @Override
    public boolean supportsFlatFigure() {
        return true;
    }

    /**
     * Null here means no results are produced for any of the given documents, periods or ranges.
     */
    @Override
    public Collection<Result> createBulk(String clientId, FigureRange range,
        TimeInterval interval, Collection<Document> documents,
        Collection<TimePeriod> periods,
        FiguresManager figuresManager, FigureAgeDefinition maxAge,
        boolean createZeroResults) {

        // Not yet implemented
        return null;
    }

}
