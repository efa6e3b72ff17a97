/*
 * Computes a project's tracked job turnover by summing each job's tracked turnover figure, asked
 * with an accumulated range turned into a plain period. The depth flag goes to the helper's
 * getJobs call, and subprojects are not asked separately here. For an accumulated request, the
 * project's tracked START figure decides whether earlier periods exist. If tracking began before
 * the period start, this same figure for the previous period is added, and that previous-period
 * value carries the earlier turnover.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnoverTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId(
			TYPE, SOURCE, "Project" );



	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, 
			FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// The value starts at zero, so a project with no jobs and no earlier tracking yields 0.0.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( 0.0 ), new Date() ) );

		// Accumulated, jobs are asked for this period alone; the previous period's value holds the
		// rest.
		FigureRange figureRange = figureParam.getRange();

		if ( figureRange == FigureRange.ACCUMULATED ) {

			figureRange = FigureRange.PERIOD;
			
		}
		
		boolean deep = !figureParam.isFlat();
		
		Project projectUtil = new Project( document );
		
		// The depth flag is passed to getJobs, and each job param below also carries
		// figureParam.isFlat().
		CollectionDocument jobs = projectUtil.getJobs( deep, false );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document jobDoc = jobs.getDocument( j );
			
			Job jobEntity = new Job( jobDoc );

			// A new BasicParam is built rather than using forDocument, because the range must be
			// replaced; interval, dates and flatness are copied from the request.
			FigureParam jobParam = new BasicParam( jobEntity.getDocument(), figureRange,
					figureParam.getInterval(), figureParam.getDate1(), figureParam.getDate2(), figureParam.isFlat() );

			Result jobsResult = figuresManager.getFigure( clientId,
					new SimpleFigureId( 
							ProjectileFigureType.TURNOVER, SOURCE,
							"Job" ), jobParam, maxAge, true );

			result.add( jobsResult );

		}

		if ( figureParam.isAccumulated() ) {

			Date trackingStart = null;

			// The START figure is asked with the original param, accumulated range included.
			Result projectTrackStartResult = figuresManager.getFigure( clientId, 
					new SimpleFigureId(
						ProjectileFigureType.START,
						SOURCE, "Project" ),
					figureParam, maxAge, true );
	
			// A null start value leaves trackingStart null, so no previous period is added.
			if ( !projectTrackStartResult.getValue().getValue().isNull() ) {
	
				trackingStart = projectTrackStartResult.getValue().getValue().dateValue().getTime();
	
			}
			
			if ( trackingStart != null ) {
				
				// Example: tracking began in January and the requested period starts in April, so
				// the previous period is added; tracking that begins in April itself adds nothing.
				if ( trackingStart.before( figureParam.getDate1() ) ) {
					
					FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
					
					// The previous-period param is used as BasicParam.previousPeriod returns it,
					// with no change to its flatness.
					Result previousResult = figuresManager.getFigure( clientId, 
						new SimpleFigureId( TYPE, SOURCE, "Project" ),
						previousPeriod, maxAge, true );
					
					result.add( previousResult );
					
				}
				
			}

		}

		return result;

	}


	public FigureId getFigureId() {
		
		return ID;
		
	}


	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total is a fixed zero, whatever document is passed.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
