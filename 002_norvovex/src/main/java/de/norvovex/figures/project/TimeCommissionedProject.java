/*
 * Computes the time commissioned to a project by summing figures from the figures manager. It
 * requests a "Job" figure for each job and, for a non-flat parameter, a "Project" figure with this
 * class's type and source for each subproject. Every nested call passes false for the last two
 * getFigure arguments. The sum starts at 0.0, so an empty project yields zero.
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

import de.norvovex.figures.job.AbstractJobFigure;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Time that has been commissioned to the project
 *
 */
public class TimeCommissionedProject extends AbstractJobFigure {
	public final static FigureType TYPE = ProjectileFigureType.TIME;
	public final static FigureSource SOURCE = ProjectileFigureSource.COMMISSIONED;
	/**
	 * Shares type and source with the per-job figure; only the "Project" qualifier tells them
	 * apart.
	 */
	public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	@Override
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		// The zero seed with the current time is what an empty project returns.
		BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));

		// A flat parameter keeps the figure to this project's own jobs.
		boolean deep = !figureParam.isFlat();

		Project project = new ProjectDocument(document);

		EntityList<Job> jobs = project.getJobs();
		for (Job job : jobs) {
			// Each job gets the caller's parameter rebound to its own document.
			FigureParam jobParam = figureParam.forDocument(job.getDocument());
			Result jobResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam, maxAge, true,
					false, false);
			result.add(jobResult);
		}
		if (deep) {
			EntityList subprojects = project.getSubprojects();
			for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
				// The raw list element is cast twice, so each subproject must be a
				// ProjectDocument.
				Project subproject = (Project) subprojects.get(subIndex);
				FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subproject).getDocument());
				// Requests this class's own figure for the subproject; e.g. jobs of 8 and 4 plus a
				// subproject of 6 give 18.
				Result projectResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), projectParam, maxAge, true,
						false, false);
				result.add(projectResult);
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
		// The initial total is 0 regardless of the document.
		return new InitialTotalResult(ID, documentId, new Value(0));
	}

}
