/*
 * Computes a project's checked time by combining figures from the figures manager. One "Job"
 * figure is requested per job and, when the parameter is not flat, one "Project" figure with this
 * class's own type and source per subproject. Each nested request uses the five-argument
 * getFigure, so no cache setting is read or passed. Child results are added into a result that
 * starts at 0.0.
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
 * Time that has been checked as charged / chargeable to the customer
 *
 */
public class TimeCheckedProject extends AbstractProjectFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.CHECKED;
    /**
     * Distinguished from the per-job checked figure only by the "Project" qualifier.
     */
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        // The total begins at 0.0 stamped now; with no jobs and no subprojects this zero is what
        // is returned.
        BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));

        // Subprojects are included unless the parameter is flat.
        boolean deep = !figureParam.isFlat();

        Project project = new ProjectDocument(document);

        EntityList<Job> jobs = project.getJobs();
        for (Job job : jobs) {
            // The job's document replaces the project's in the parameter, so the job figure covers
            // only that job.
            FigureParam jobParam = figureParam.forDocument(job.getDocument());
            // Same type and source as this class but the "Job" qualifier selects the per-job
            // figure.
            Result jobResult = figuresManager.getFigure(clientId,
                    new SimpleFigureId(TimeCheckedProject.TYPE, TimeCheckedProject.SOURCE, "Job"),
                    jobParam, maxAge, true);
            result.add(jobResult);
        }
        if (deep) {
            EntityList subprojects = project.getSubprojects();
            for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
                // Entries come from a raw list and must be ProjectDocument instances for both
                // casts to succeed.
                Project subproject = (Project) subprojects.get(subIndex);
                FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subproject).getDocument());
                // Asks for this same project figure on the subproject, e.g. two jobs of 1.5 and a
                // subproject figure of 4 total 7.
                Result projectResult = figuresManager.getFigure(clientId,
                        new SimpleFigureId(TimeCheckedProject.TYPE, TimeCheckedProject.SOURCE, "Project"),
                        projectParam, maxAge, true);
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
        // Seeds the initial total with 0 for the document, independent of its content.
        return new InitialTotalResult(ID, documentId, new Value(0));
    }
}
