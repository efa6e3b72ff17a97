/*
 * Shared base for the budget figure factories, which implement create, getFigureId and
 * createInitialTotal themselves.
 */
package de.norvovex.figures.budget;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public abstract class AbstractBudgetFigure implements FigureFactory {

    @Override
    public boolean supportsFlatFigure() {
        // No budget figure here offers a flat variant.
        return false;
    }

    @Override
    public Collection<Result> createBulk(String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents, Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat) {
        // Bulk creation returns null instead of a collection of results.
        return null;
    }

}
