/*
 * Computes a project's forecast time from all jobs of all its processes. It walks every process
 * returned by findAllProcesses, adds each job's document to one collection document, and passes
 * that collection to TurnoverForecast2Project.getJobResult for one amount. Every job is gathered
 * regardless of any field, which separates it from the external-only forecast. The figures manager
 * and flat flag are not consulted.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Forecast time of all jobs of all processes in the project
 *
 */
public class TimeForecastProject extends AbstractProjectFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.FORECAST;
    /**
     * Reports the forecast time under the "Project" qualifier with the FORECAST source.
     */
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        // The application builds the collection document and is passed to getJobResult.
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        Project project = new ProjectDocument(document);

        EntityList<de.norvovex.pmkernel.Process> processes = project.findAllProcesses();
        // Holds every job document found, so the forecast is computed over them as one collection.
        CollectionDocument jobs = new CollectionDocument(application);
        for (int i = 0; i < processes.size(); i++) {
            de.norvovex.pmkernel.Process process = processes.get(i);
            EntityList<Job> jobEntities = process.getJobs();
            for (int jobIndex = 0; jobIndex < jobEntities.size(); jobIndex++) {
                Document jobDoc = jobEntities.get(jobIndex).getDocument();
                // No filter applies here; e.g. two processes with two and three jobs add five
                // documents.
                jobs.addDocument(jobDoc);
            }
        }
        // Uses the same helper and false flag as the external-only forecast, but over the
        // unfiltered collection.
        double amount = TurnoverForecast2Project.getJobResult(jobs, application, false);
        // The amount is wrapped with the current time and returned directly, not summed from child
        // figures.
        return new BasicResult(resultId, new SimpleDatedValue(new Value(amount), new Date()));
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
