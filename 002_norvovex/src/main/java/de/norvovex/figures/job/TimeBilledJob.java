/*
 * Produces the billed hours of a job from its completed time trackings. create queries
 * TIME_TRACKING_DONE documents whose "Job" links to this job and whose "Date" falls within the
 * optional period. It wraps them with TimeTracking and adds the assessable time of every tracking
 * period flagged as billed. The sum is stamped with the current time. Accumulated parameters then
 * add this same figure for the previous period while the job's tracked start lies before the
 * period begin. TimeBilled2Job reads this figure as its hours.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;

/**
 * Computes the billed time of a job from the assessable time of its billed time trackings.
 */
public class TimeBilledJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.BILLED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		// Find period
		DateTime start = null;
		DateTime end = null;
		// Total parameters keep both bounds null, so every completed tracking of the job is
		// counted regardless of date.
		if ( ! figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		

		// Sum up assessable time (from job time) = billed time
		
		double billedTime = 0.0;

			// Find all time tracking utils
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
			query.add( Query.exp( "Job", "=", new Value( document.createDocumentLink() ) ) );
			if ( start != null ) {
				// The "Date" bounds are inclusive on both sides. Each bound is added only when the
				// parameter supplies that date.
				query.add( Query.exp( "Date", ">=", new Value( start ) ) );
			}
			if ( end != null ) {
				query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}
			CollectionDocument tts = application.performQuery( query );
			Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );
			
			// Billing is decided per period inside each tracking, not per tracking. Example: a
			// tracking whose periods have assessable times of 2.0 (billed) and 1.5 (not billed)
			// contributes 2.0.
			for ( TimeTracking ttUtil : timeTrackingUtils ) {
				int periodCount = ttUtil.getPeriodCount();
				for ( int p=0; p<periodCount; p++ ) {
					if ( ttUtil.getBilled( p ) ) {
						billedTime += ttUtil.getAssessableTime( p );
					}
				}
			}
		
		// With no matching trackings, or none billed, the result is 0.0.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( billedTime ), new Date() ) );
		
		// Consider time before the start date
		
		if ( figureParam.isAccumulated() ) {
			
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId(
					ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job" ), figureParam, maxAge, true );
			// An empty START/TRACKED value leaves trackingStart null, so the previous-period sum
			// is skipped.
			if ( ! jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			
			if ( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
			
				// Tracking started before current period, add result for previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				// This call reruns create for previousPeriod. When those parameters are again
				// accumulated, it repeats the check, so earlier periods chain in one at a time
				// until the tracked start is no longer before the period begin.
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
		
		// The initial total starts at 0 hours.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
