/*
 * Delegates entirely to AccumulateJobsFigure: the process value is the sum of the job TIME figures
 * drawn from the billed-invoice source, labelled at the "Process" level; the class keeps no state
 * of its own.
 */
package de.norvovex.figures.process;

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
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * billed time for each process, accumulated over its jobs
 */
public class TimeBilledInvoiceProcess extends AbstractProcessFigure {

    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.BILLED_INVOICE;
    /**
     * Job and process figure share type and source; the third part "Process" is what distinguishes
     * this one.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );
    
    @Override
    public Result create(
        String clientId, 
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge
    ) {
        
        // TYPE and SOURCE passed here select the job figure, so changing either changes which job
        // values are summed; this overload carries no recalculation or caching flags.
        return AccumulateJobsFigure.accumulate( ID, SOURCE, clientId, TYPE, figureParam, figuresManager, maxAge );
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        // Zero seeds the initial total.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
