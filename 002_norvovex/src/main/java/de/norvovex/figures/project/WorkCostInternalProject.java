/*
 * Totals a project's internal work cost over the parameter's window by summing the tracked job
 * cost figure of each job whose External flag is false. The job values are added into a single
 * number that replaces the zero placeholder result. For accumulated requests each job is asked for
 * the single period only, and the project then attaches its own figure for the previous period
 * when the project's START figure lies before the period's start. Any exception during the job
 * loop is logged and leaves the result at zero.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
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
import com.cyteto.v20.figures.constants.FigureRange;

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class WorkCostInternalProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.WORK_COST_INTERNAL;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	@Override
	public Result create( String clientId, FigureParam figureParam, 
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();
		Application app = document.getApplication();
		ResultId resultId = new SimpleResultId( 
				ID, figureParam.getId() );
		// Placeholder kept when the job loop throws, so a failure reports zero rather than a
		// partial sum.
		BasicResult result = new BasicResult( resultId, 
   				new SimpleDatedValue(new Value( 0.00 ), 
   						new Date() ) );
		Project projectUtil = new Project( document );
		boolean deep = !figureParam.isFlat();

		try {
			double amount = 0.0;
			CollectionDocument jobs = projectUtil.getJobs( 
					deep, false );
			for ( Document job : jobs ) {
				// Jobs with the External flag set are skipped; only the remaining jobs add to the
				// amount.
				if ( !job.booleanValue( "External" ) ) {
					// Accumulated, jobs are asked for this period alone; the previous period's value
					// holds the rest.
					Result result2 = figuresManager.getFigure( clientId,
							new SimpleFigureId( ProjectileFigureType.COST,
									ProjectileFigureSource.TRACKED, "Job" ),
									new BasicParam( job, figureParam.isAccumulated() ? FigureRange.PERIOD : figureParam.getRange(),
											figureParam.getInterval(), figureParam.getDate1(), figureParam.getDate2(),
											figureParam.isFlat() ), maxAge, true );
					// Only each job result's value is summed; unlike the job loops of the tracked
					// and external work cost figures, the job results themselves are not attached
					// to the project result.
					amount += result2.getValue().getValue().doubleValue();
				}
			}
			// Written only after the loop completes, so either every included job counts or the
			// zero placeholder stands.
			result = new BasicResult( resultId, 
					new SimpleDatedValue(new Value( amount ), new Date() ) );
		} catch ( Exception ex ) {
			// Logged and not rethrown, so the accumulation step below still runs, on the zero
			// result if the loop failed.
			app.log( ex );
		}
		if ( figureParam.isAccumulated() ) {
			Date trackingFrom = null;
			// Tracking start here is the project's START figure, asked with this same parameter,
			// rather than a first billed date.
			Result startResult = figuresManager.getFigure( 
					clientId, new SimpleFigureId( 
							ProjectileFigureType.START, SOURCE, 
							"Project" ), figureParam, 
					maxAge, true );
			// A null start value leaves trackingFrom null, so no previous period is attached.
			if ( !startResult.getValue().getValue().isNull() ) {				
				trackingFrom = startResult.getValue().getValue().dateValue().getTime();
			}
			// Example: a period from 1 July with a START of 3 May attaches the previous period's
			// figure; a START of 1 July or later does not.
			if ( trackingFrom != null && trackingFrom.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				Result current = figuresManager.getFigure( clientId, 
						new SimpleFigureId( TYPE, SOURCE, "Project" ),
						previousPeriod, maxAge, true );
				result.add( current );
			}
			
		}
		return result;
	}
	

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId id, Document document ) {
		return new InitialTotalResult( ID, id, new Value( 0 ) );
	}
	
}
