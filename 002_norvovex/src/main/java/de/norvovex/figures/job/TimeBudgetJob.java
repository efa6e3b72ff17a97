/*
 * Produces the budget time of a job. Total parameters return the "BudgetTime" field as it stands.
 * For a period, JobUtils.calculateTimePart derives the part of that budget falling between date1
 * and date2. A datastore failure is logged and leaves the part at 0.0. Accumulated parameters add
 * this same figure for the previous period when the job's "BeginDatePlanning" lies before the
 * period begin.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Computes the budget time of a job, in total or for a period.
 */
public class TimeBudgetJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.BUDGET;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// The total case returns early, so the planning-begin check and the accumulation never
		// apply to it.
		if ( figureParam.isTotal() ) {
			// Total budget time of the job
			return new 	BasicResult( resultId, new SimpleDatedValue( new Value( document.get( "BudgetTime" ) ), new Date() ) );
		}
		
		// Find start date
		
		DateTime periodBegin = null;
		if ( figureParam.getDate1() != null ) {
			periodBegin = new DateTime( figureParam.getDate1() );
		}
		
		// Find end date
		
		DateTime periodEnd = null;
		if ( figureParam.getDate2() != null ) {
			periodEnd = new DateTime( figureParam.getDate2() );
		}
		
		double time = 0.0;
		// On DatastoreException the error is logged through the document's application, and the
		// figure still returns a result of 0.0 instead of failing.
		try {
			time = JobUtils.calculateTimePart( "BudgetTime", document, periodBegin, periodEnd );
		} catch ( DatastoreException ex ) {
			document.getApplication().log( ex );
		}

		Date jobPlanningBegin = null;
		// An empty "BeginDatePlanning" leaves jobPlanningBegin null, so no earlier period is
		// added.
		if ( ! document.getValue( "BeginDatePlanning" ).isNull() ) {
			jobPlanningBegin = document.dateValue( "BeginDatePlanning" ).getTime();
		}
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( time ), new Date() ) );
		
		// Consider data before the start date
		
		if ( figureParam.isAccumulated() ) {
		
			// This check uses the planning begin read from the document, not the tracked start
			// figure. Budget therefore chains back to where planning began, one previous period at
			// a time, while each accumulated call finds the planning begin earlier than its own
			// period begin.
			if ( jobPlanningBegin != null && jobPlanningBegin.before( figureParam.getDate1() ) ) {
			
				// Planning started before current period, add result for previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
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
		// The initial total carries the job's own "BudgetTime" value, the same field the total
		// case of create returns.
		return new InitialTotalResult( ID, documentId, new Value( document.getValue( "BudgetTime" ) ) );
	}

}
