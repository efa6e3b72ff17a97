/*
 * Base for process-level figure factories: it declines flat figures and returns null from the bulk
 * entry point, leaving subclasses to supply only create, getFigureId and createInitialTotal.
 */
package de.norvovex.figures.process;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public abstract class AbstractProcessFigure implements FigureFactory {
    
    @Override
    public boolean supportsFlatFigure() {
        return false;
    }

    @Override
    public Collection<Result> createBulk(
        String clientId,
        FigureRange range, TimeInterval interval,
        Collection<Document> documents,
        Collection<TimePeriod> timePeriods,
        FiguresManager figuresManager, FigureAgeDefinition maxAge,
        boolean isFlat
    ) {

        // No bulk computation is done here; callers receive null rather than an empty collection.
        return null;
    }

}
