/*
 * Computes a job's current internal hourly price as a figure. It reads today's price through
 * JobPricing, using the application's shared computation cache, and wraps that price in a result
 * stamped with the current time. A datastore failure is logged rather than thrown, so every call
 * returns a result, which then holds the unset double value. The initial total for a job is zero.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ValidInternalPriceJob
extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.INTERNAL_PRICE;
    public static final FigureSource SOURCE = ProjectileFigureSource.VALID;
    public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");

    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ComputationCache computationCache = ComputationCache.getInstance(application);
        // Only the date part of now is used, so every call on the same day prices the same date
        // whatever the time of day.
        DateTime today = application.now().dateOnly();

        // Starts as a typed but unset double value, which is returned unchanged if the price
        // lookup throws.
        Value internalPrice = new Value(Value.TYPE_DOUBLE);
        try {
            internalPrice = JobPricing.getHourlyPrice(application, document, today, true, computationCache, false, true);
        }
        catch (DatastoreException ex) {
            application.log(ex);
        }
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        // The date stored with the value is the creation time of the result, not the priced day.
        return new BasicResult(resultId, new SimpleDatedValue(internalPrice, new Date()));
    }

    public FigureId getFigureId() {
        return ID;
    }

    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(ID, documentId, new Value(0));
    }

}
