/*
 * Computes a project's planned job turnover. The project's own job cost comes from one getJobCost
 * call on the project helper, using Projectile's computation cache and bounded by the request's
 * dates unless the request is total. A request that is not flat adds this same figure for each
 * direct subproject. An accumulated request also adds this project's previous period, asked flat,
 * when the planning begin date lies before the period start. A DatastoreException is logged, and
 * the result as built up to that point is returned.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnoverPlannedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID = new SimpleFigureId(
			TYPE, SOURCE, "Project" );

	public Result create( String clientId, FigureParam param, FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		Application application = document.getApplication();
		// The Projectile component is fetched only to reach the computation cache handed to
		// getJobCost.
		Projectile projectile = application.getComponentOfType( Projectile.class );

		ResultId resultId = new SimpleResultId( ID, param.getId() );

		// This is the fallback value: if getJobCost throws, this zero result is the one returned.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
				new Value( 0.0 ), new Date() ) );

		ComputationCache recalculateCache = projectile.getComputationCache();

		Project projectUtil = new Project( document );

		DateTime start = null;
		DateTime end = null;

		// Total requests leave both bounds null; otherwise each bound is set only when its date is
		// given, so a request with only date1 passes a null end.
		if ( !param.isTotal() ) {

			if ( param.getDate1() != null ) {

				start = new DateTime( param.getDate1() );

			}
			if ( param.getDate2() != null ) {

				end = new DateTime( param.getDate2() );

			}

		}

		try {

			boolean deep = !param.isFlat();
			
			double amount = 0.0;
			
			// All of the project's own job cost within the bounds comes from this single call;
			// jobs are not asked one by one through the manager.
			amount += projectUtil.getJobCost( false, start, end, recalculateCache );
			
			// This replaces the zero result, so the adds that follow build on the job cost.
			result = new BasicResult( resultId, new SimpleDatedValue(
					new Value( amount ), new Date() ) );

			if ( deep ) {

				CollectionDocument subProjects = projectUtil.getSubprojects(
						false, false );

				for ( int subIndex = 0; subIndex < subProjects
						.getDocumentCount(); subIndex++ ) {

					Document jobDoc = subProjects.getDocument( subIndex );

					// The document is wrapped as a pmkernel entity and cast back to reach that
					// same document for the subproject param.
					de.norvovex.pmkernel.Project projectEntity = new ProjectDocument( jobDoc );

					FigureParam projectParam = param.forDocument( ((ProjectDocument) projectEntity)
							.getDocument() );

					Result projectResult = figuresManager.getFigure( clientId,
							new SimpleFigureId( TYPE, SOURCE, "Project" ),
							projectParam,
							maxAge, true );

					// Each subproject's result already holds its own deeper subprojects, because
					// the recursive request keeps the depth of this one.
					result.add( projectResult );

				}

			}

			if ( param.isAccumulated() ) {

				Date planningStart = document.dateValue( "ProjectBeginDatePlanning" )
						.getTime();

				// Example: planning begins in January and date1 falls in March, so the previous
				// period is added; a begin date in March or later adds nothing.
				if ( planningStart != null && planningStart
						.before( param.getDate1() ) ) {

					FigureParam previousPeriod = BasicParam.previousPeriod( param );
					// Subprojects bring their earlier periods in their own accumulated results, so only
					// this project's own earlier periods are added here.
					previousPeriod.setFlat( true );

					Result previousResult = figuresManager.getFigure( clientId,
							new SimpleFigureId( TYPE, SOURCE, "Project" ),
							previousPeriod,
							maxAge, true );

					result.add( previousResult );

				}

			}

		} catch ( DatastoreException ex ) {

			// The exception skips every step after the failing call; whatever the result held at
			// that point is still returned.
			application.log( ex );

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
