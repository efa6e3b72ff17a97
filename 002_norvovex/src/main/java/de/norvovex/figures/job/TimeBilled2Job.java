/*
 * Produces the billed amount of a job as billed hours times hourly rate. create fetches the
 * TIME/BILLED "Job" figure and the EXTERNAL_PRICE2/VALID "Job" figure through the FiguresManager
 * with the caller's parameters, then multiplies the two numbers and stamps the product with the
 * current time. For accumulated parameters it also looks up the job's tracked start. If tracking
 * began before the period, it adds this same figure computed for the previous period.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Computes the billed amount of a job from the billed hours and the hourly rate.
 */
public class TimeBilled2Job extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.BILLED2;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();
		document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		// Find period
		DateTime start = null;
		DateTime end = null;
		if ( ! figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		

		// Find billable time (from time figures)
		
		double amount = 0.0;
		// Both lookups pass figureParam unchanged, so the hours and the rate are resolved for the
		// same period and the same total setting.
		double billedTime = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, ProjectileFigureSource.BILLED, "Job" ), 
				figureParam, maxAge, true ).getValue().getValue().doubleValue();
		
		// Get hourly rate and compute amount
		double price = figuresManager.getFigure( clientId, new SimpleFigureId( 
				ProjectileFigureType.EXTERNAL_PRICE2, ProjectileFigureSource.VALID, "Job" ), 
				figureParam, maxAge, true ).getValue().getValue().doubleValue();
		// Example: 12.5 billed hours at a rate of 80.0 give an amount of 1000.0.
		amount = billedTime * price;
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );
		
		// Consider time before the start date
		
		if ( figureParam.isAccumulated() ) {
			
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId(
					ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job" ), figureParam, maxAge, true );
			// A null START/TRACKED value means the job has no tracking start. trackingStart then
			// stays null and nothing from earlier periods is added.
			if ( ! jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			
			if ( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
			
				// Tracking started before current period, add result for previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				// This asks for this very figure for the previous period. When those parameters
				// are again accumulated, that call repeats the tracked-start check, so amounts
				// chain back one period at a time. Example with monthly periods and tracking from
				// 15 January: March adds February, February adds January, and January stops
				// because 15 January is not before 1 January.
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod, maxAge, true );
				result.add( previousResult );
				
			}
			
		}
		
		return result;
		
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		
		// The initial total starts at an amount of 0.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
