/*
 * Sums a project's chargeable job turnover by asking the figures manager for each job's chargeable
 * turnover and adding every answer into one result that starts at zero. A request that is not flat
 * also asks for this same figure on every direct subproject, so each subproject adds its own jobs
 * and its deeper subprojects in turn. A flat request stops at the project's own jobs. Every job
 * counts, with no filter on its fields, and no date bounds are read here: the period travels
 * inside the param that forDocument derives for each job or subproject.
 */
package de.norvovex.figures.project;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class JobTurnoverChargeableProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
	/**
	 * Key for chargeable job turnover at project level; the subproject recursion below asks for
	 * exactly this key again.
	 */
	public static final FigureId ID = new SimpleFigureId(
			TYPE, SOURCE, "Project" );


	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Starting at 0.0 means a project with no jobs and no subprojects yields zero; each add
		// below sums into this value.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( 0.0 ), new Date() ) );

		boolean deep = !figureParam.isFlat();

		Project project = new ProjectDocument( document );

		EntityList jobs = project.getJobs();
		
		for ( Iterator i=jobs.iterator(); i.hasNext(); ) {
			
			Job job = (Job) i.next();
			
			// Keeps the request's settings but points them at the job's document.
			FigureParam jobParam = figureParam.forDocument( job.getDocument() );
			
			// For each job the plain TURNOVER figure of the chargeable source is asked at Job
			// level, not JOB_TURNOVER.
			Result jobResult = figuresManager.getFigure( clientId,
					new SimpleFigureId( 
							ProjectileFigureType.TURNOVER,
							SOURCE, "Job" ),
					jobParam, maxAge, true );
			
			result.add( jobResult );
			
		}

		if ( deep ) {

			EntityList subprojects = project.getSubprojects();

			for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {

				// Subprojects come back as pmkernel entities, and the cast to ProjectDocument
				// reaches the underlying document that the new param needs.
				Project subproject = (Project) subprojects.get( subIndex );

				FigureParam projectParam = figureParam
					.forDocument( ((ProjectDocument) subproject)
						.getDocument() );

				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId(
						TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

				result.add( projectResult );

			}

		}

		return result;

	}


	public FigureId getFigureId() {
		
		return ID;
		
	}


	/**
	 * The initial total is a fixed zero, whatever document is passed.
	 */
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
