/*
 * Resolves the source of a job's valid external price. It asks the figures manager for the
 * ValidExternalPriceJob figure and takes this figure's part out of the compound result. A per-job
 * property decides whether that lookup may be cached. If the returned result is not compound, the
 * figure is requested again under its own ID.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicCompoundResult;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

public class ValidSourceExternalPriceJob
extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.EXTERNAL_PRICE;
    public static final FigureSource SOURCE = ProjectileFigureSource.VALID;
    public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "SourceJob");

    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        // Caching stays on unless the job's ValidExPriceSource field carries a non-empty
        // CacheFigure property.
        boolean cacheFigure = true;
        Document job = figureParam.getDocument();
        if(job != null && job.hasValue("ValidExPriceSource")) {
            Value cv = job.getProperty("ValidExPriceSource", "CacheFigure");
            if(cv != null && !cv.isNull()) cacheFigure = cv.booleanValue();
        }
            
        Result result = figuresManager.getFigure(clientId, ValidExternalPriceJob.getId(), figureParam, maxAge, true, false, cacheFigure);
        if (result instanceof BasicCompoundResult) {
            BasicCompoundResult cr = (BasicCompoundResult)result;
            return cr.get(ID);
        }
        
        result = figuresManager.getFigure(clientId, ID, figureParam, maxAge, true);
        // The cast expects the manager to return a BasicResult for this ID.
        return (BasicResult)result;
        
    }

    public FigureId getFigureId() {
        return ID;
    }

    public Result createInitialTotal(DocumentId documentId, Document document) {
        // The initial total is an unset document link, matching a source figure rather than a
        // number.
        return new InitialTotalResult(ID, documentId, new Value(Value.TYPE_DOCUMENT_LINK));
    }

}
