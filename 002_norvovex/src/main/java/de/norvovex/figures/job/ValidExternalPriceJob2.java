/*
 * Variant of the valid external job price figure, identified as EXTERNAL_PRICE2/VALID. It turns
 * weighting on for every date and weights each date by the job's working time on that single day,
 * while the weighted averaging itself is inherited.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ValidExternalPriceJob2 extends ValidExternalPriceJob {

    private static final FigureType TYPE = ProjectileFigureType.EXTERNAL_PRICE2;
    private static final FigureSource SOURCE = ProjectileFigureSource.VALID;
    private static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");

    @Override
    protected boolean isWeighted(Date date) {
        return true;
    }

    @Override
    protected double getPriceWeighting(Date date) {
        // Start and end are built from the same date, so the weight is the job's working time on
        // that one day. The job is read from the document field inherited from the parent.
        Job jobUtil = new Job(document);
        DateTime start = new DateTime(date);
        DateTime end = new DateTime(date);
        return jobUtil.getWorkingTime(start, true, end, true, null, false);
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(getFigureId(), documentId, new Value(0));
    }

}
