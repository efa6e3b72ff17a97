/*
 * Totals a project's tracked work cost by requesting the job-level cost figure for each of the
 * project's jobs and attaching every job result to a zero-valued project result. No External flag
 * is checked, so all collected jobs are included. There is no accumulation step; periods reach the
 * jobs only through the parameters derived for them.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.pmkernel.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class WorkCostTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.WORK_COST;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = 
			new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	@Override
	public Result create( String clientId, FigureParam figureParam, 
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {


		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( 
				ID, figureParam.getId() );
		// A project with no jobs returns this zero value unchanged.
		BasicResult result = new BasicResult( resultId, 
				new SimpleDatedValue(new Value( 0.00 ), new Date() ) );
		// The negated flat flag decides how deep Project.getJobs collects jobs.
		boolean deep = !figureParam.isFlat();
		Project projectUtil = new Project( document );
		CollectionDocument jobs = projectUtil.getJobs( deep, false );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
			Document jobDoc = jobs.getDocument( j );
			Job jobEntity = new Job( jobDoc );
			// forDocument derives the job's parameter from this request, with the job document as
			// its subject.
			FigureParam jobParam = figureParam.forDocument( jobEntity.getDocument() );
			// Uses the "Job" qualifier with the cost type, the same job figure the internal work
			// cost sums over non-external jobs.
			Result jobsResult = figuresManager.getFigure( clientId, 
					new SimpleFigureId( ProjectileFigureType.COST, SOURCE, "Job" ), 
					jobParam, maxAge, true );
			result.add( jobsResult );
		}
		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId id, Document document ) {
		// Zero is the starting total.
		return new InitialTotalResult( ID, id, new Value( 0 ) );
	}
	
}
