/*
 * Computes a payment amount for a top-level project from five total figures of the project:
 * tracked invoice turnover, actual time, planned project time, tracked cost and tracked work cost.
 * create compares the invoiced share of the budget with the consumed share of planned time. It
 * turns the lead of the first over the second into money using budget minus external cost, and
 * notOverOne caps the time share at 1. A missing document or a project with a parent gets 0.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class PaymentTrackedProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.PAYMENT;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	@Override
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
	    ResultId resultId = new SimpleResultId(ID, figureParam.getId());

	    Document projectDoc = figureParam.getDocument();
		double result = 0;
		
		if( projectDoc != null ) {
			// Only projects without a parent project are evaluated; a subproject's value stays 0.
			if( J.isNull( projectDoc.getValue( "ParentProject" ) ) ) {
				Application application = projectDoc.getApplication();

				// Every input is requested as a total with a maximum age of 0.0 instead of the
				// caller's maxAge, each through the document's own index of the named figure.
				FigureAgeDefinition maxAgeActual = new FigureAgeDefinition(0.0);
				FigureParam figureParamTotal = BasicParam.total( projectDoc, false );

				Result trackedInvoiceResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "TurnoverTrackedInvoice" ), figureParamTotal, maxAgeActual, true );
				Result actualTimeResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "ActualTime" ), figureParamTotal, maxAgeActual, true);
			    Result projectTimePlanningResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "ProjectTimePlanning" ), figureParamTotal, maxAgeActual, true);
			    Result costTrackedResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "CostTracked" ), figureParamTotal, maxAgeActual, true);
			    Result workCostTrackedResult = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "WorkCostTracked" ), figureParamTotal, maxAgeActual, true);

				double actualTime = actualTimeResult.getValue().getValue().doubleValue();
				double projectTimePlanning = projectTimePlanningResult.getValue().getValue().doubleValue();

				double trackedInvoice = trackedInvoiceResult.getValue().getValue().doubleValue();
				double budget = projectDoc.doubleValue( "Budget" );
				
				double trackedInvoice_budget = 0.0;
				double actualTime_projectTimePlanning = 0.0;
				double externalCost = costTrackedResult.getValue().getValue().doubleValue() - workCostTrackedResult.getValue().getValue().doubleValue();				
				
				if( budget != 0.0 && trackedInvoice != 0.0 )
					trackedInvoice_budget = trackedInvoice / budget;

				if( actualTime != 0.0 && projectTimePlanning != 0.0 )
					actualTime_projectTimePlanning = actualTime / projectTimePlanning;
				
				// Take budget 1000 and tracked invoices 600, giving 0.6, and actual time 30 of 100
				// planned, giving 0.3. Cost 500 minus work cost 300 gives external cost 200, so
				// the result is (0.6 - 0.3) * (1000 - 200) = 240. A zero budget or zero times
				// leave a ratio at 0, and then the result is 0.
				if( trackedInvoice_budget > actualTime_projectTimePlanning )
					result = ( trackedInvoice_budget - notOverOne( actualTime_projectTimePlanning ) ) * ( budget - externalCost );
				else
					result = 0;
			}
		}

		return new BasicResult( resultId, new SimpleDatedValue( new Value( result ), new Date() ) );
	}
	
    /**
     * Caps the time share at 1, which only matters when the invoice share is higher still: invoice
     * share 1.5 and time share 1.2 give 1.5 - 1 = 0.5 as the factor.
     */
    private double notOverOne( double value ) {
        if( value > 1 )
            return 1;
        return value;
    }

	@Override
	public FigureId getFigureId(){
		return ID;
	}
	
	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
