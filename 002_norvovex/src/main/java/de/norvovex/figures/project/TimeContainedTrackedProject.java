/*
 * Sums the tracked time contained in a project's jobs. For each job it rebinds the parameter to
 * that job's document and requests the "Job" figure of the same type and source from the figures
 * manager, adding each into a total that starts at 0.0. Subprojects are never visited and the flat
 * flag is not read, so only the project's direct jobs count.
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

/**
 * Tracked time contained in the jobs of the project
 *
 */
public class TimeContainedTrackedProject extends AbstractProjectFigure {
	public final static FigureType TYPE = ProjectileFigureType.TIME_CONTAINED;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	/**
	 * The "Project" qualifier separates this from the per-job contained-tracked figure requested
	 * in create.
	 */
	public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	@Override
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		// With no jobs the 0.0 seed is returned unchanged.
		BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));

		Project project = new ProjectDocument(document);
		EntityList<Job> jobs = project.getJobs();
		for (Job job : jobs) {
			// The job's document replaces the project's so the figure is computed per job.
			FigureParam jobParam = figureParam.forDocument(job.getDocument());
			// E.g. two jobs reporting 2.5 and 1.0 give a project total of 3.5.
			Result jobResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam, maxAge, true);
			result.add(jobResult);
		}
		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		// Seeds the initial total with 0 for the given document.
		return new InitialTotalResult(ID, documentId, new Value(0));
	}

}
