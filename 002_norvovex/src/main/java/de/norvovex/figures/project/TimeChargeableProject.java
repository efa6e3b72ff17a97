/*
 * Computes a project's chargeable time by combining figures requested from the figures manager. It
 * requests one "Job" figure per job of the project and, unless the parameter is flat, one
 * "Project" figure with this class's own type and source per subproject. A document setting
 * decides the cache flag passed on every nested request. Each child result goes into a result that
 * starts at 0.0, so a project with no jobs and no subprojects yields 0.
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
 * Time that will be charged on the customer
 *
 */
public class TimeChargeableProject extends AbstractProjectFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
    /**
     * The "Project" qualifier separates this figure from the per-job figure of the same type and
     * source that create requests.
     */
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        // Starting at 0.0 with the current time means an empty project still returns a result,
        // valued zero.
        BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));

        // A flat parameter restricts the figure to the project's own jobs; otherwise subprojects
        // are added as well.
        boolean deep = !figureParam.isFlat();
        // Reads CacheFigure under ChargeableTime, defaulting to false when unset; it becomes the
        // last argument of every nested getFigure call in this method.
        boolean cacheFigure = document.getProperty("ChargeableTime", "CacheFigure", new Value(false))
                .booleanValue();

        Project project = new ProjectDocument(document);

        EntityList<Job> jobs = project.getJobs();
        for (Job job : jobs) {
            // Rebinds the caller's parameter to the job's document so the job figure is computed
            // for that job.
            FigureParam jobParam = figureParam.forDocument(job.getDocument());
            Result jobResult = figuresManager.getFigure(clientId,
                    new SimpleFigureId(TimeChargeableProject.TYPE, TimeChargeableProject.SOURCE, "Job"),
                    jobParam, maxAge, true, false, cacheFigure);
            result.add(jobResult);
        }
        if (deep) {
            EntityList subprojects = project.getSubprojects();
            for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
                // The list is raw, so each entry is cast to Project and then to ProjectDocument to
                // reach its document; entries must be ProjectDocument instances.
                Project subproject = (Project) subprojects.get(subIndex);
                FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subproject).getDocument());
                // Requests this class's own figure id for the subproject, e.g. jobs worth 3 and 2
                // plus a subproject figure of 5 give 10.
                Result projectResult = figuresManager.getFigure(clientId,
                        new SimpleFigureId(TimeChargeableProject.TYPE, TimeChargeableProject.SOURCE, "Project"),
                        projectParam, maxAge, true, false, cacheFigure);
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
        // The initial total is integer 0 for the given document, whatever the document holds.
        return new InitialTotalResult(ID, documentId, new Value(0));
    }
}
