/*
 * Internal price figure under INTERNAL_PRICE2/VALID. It reuses the periodic averaging of its
 * parent but weights each price period by the job's working time over that period instead of the
 * default 1.0.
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

public class ValidInternalPriceJob2 extends ValidInternalPricePeriodicJob {

    private static final FigureType TYPE = ProjectileFigureType.INTERNAL_PRICE2;
    private static final FigureSource SOURCE = ProjectileFigureSource.VALID;
    private static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");

    protected boolean isWeighted(Date date) {
        return true;
    }

    @Override
    protected double getPriceWeighting(Date date1, Date date2) {
        Job jobUtil = new Job(document);
        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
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
