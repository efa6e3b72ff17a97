/*
 * Computes the time offered for a project by summing figures from the figures manager. A "Job"
 * figure is requested for each job and, unless the parameter is flat, a "Project" figure with this
 * class's own type and source for each subproject. The subproject list is iterated as typed
 * Project entries. Each child result is added into a total that starts at 0.0.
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
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Time that has been offered to the customer
 *
 */
public class TimeOfferedProject extends AbstractJobFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.OFFERED;
    /**
     * Only the "Project" qualifier distinguishes this id from the per-job offered figure requested
     * in create.
     */
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        // An empty project with no subprojects returns this 0.0 seed unchanged.
        BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));

        // When the parameter is flat, subprojects are left out.
        boolean deep = !figureParam.isFlat();

        Project project = new ProjectDocument(document);

        for (Job job : project.getJobs()) {
            // The job's document replaces the project's so each figure covers one job.
            FigureParam jobParam = figureParam.forDocument(job.getDocument());
            Result jobResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam, maxAge, true);
            result.add(jobResult);
        }
        if (deep) {
            for (Project subProject : project.getSubprojects()) {
                // Each subproject must be a ProjectDocument for the cast that reaches its
                // document.
                FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subProject).getDocument());
                // Asks for this class's own figure on the subproject, e.g. jobs of 10 and 5 plus a
                // subproject of 20 total 35.
                Result projectResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), projectParam, maxAge, true);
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
        // The initial total is 0 regardless of the document's content.
        return new InitialTotalResult(ID, documentId, new Value(0));
    }

}
