/*
 * Reports a job's status as text rather than a number. It wraps the document in a Job, evaluates
 * the status at the application's current local time and converts it to a string via the
 * application. Both create and createInitialTotal do this, so even the initial total is the
 * current status rather than zero. The parameter's dates play no part in the value.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * {@link Job} document figure
 * showing the job status at the application's current local time. 
 */
public class CompletionPlannedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		Job job = new Job( document );
		// The status is taken at the moment of the call. Two calls for the same parameter can
		// therefore return different values as time passes, and a past period still shows today's
		// status.
		JobStatus status = job.getStatus( application.getLocalTime().now().getTime() );
		
		// The status text comes from toString with the application passed in, not the plain
		// Object.toString.
		return new BasicResult( resultId,
			new SimpleDatedValue( new Value( status.toString( application ) ), new Date() ) );
		
	}
	
	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {

		// Unlike the other job factories, the initial total is derived from the document, using
		// the same current-time status as create.
		Application application = document.getApplication();
		Job job = new Job( document );
		JobStatus status = job.getStatus( application.getLocalTime().now().getTime() );
		
		return new InitialTotalResult( ID, documentId,
			new Value( status.toString( application ) ) );
		
	}
	
}
