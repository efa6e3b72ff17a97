/*
 * Computes a project's forecast time from only its external jobs. It walks every process returned
 * by findAllProcesses, gathers the documents of jobs whose External field is true into one
 * collection document, and hands that collection to TurnoverForecast2Project.getJobResult for a
 * single amount. Unlike the summing figures, it does not consult the figures manager or the flat
 * flag; the amount is wrapped directly in the result.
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
 * Forecast time of the external jobs of all processes in the project
 *
 */
public class TimeForecast2Project extends AbstractProjectFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.FORECAST2;
    /**
     * The figure id under which the forecast amount is reported for a project.
     */
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        // The application is needed both to build the collection document and for getJobResult.
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        Project project = new ProjectDocument(document);

        EntityList<de.norvovex.pmkernel.Process> processes = project.findAllProcesses();
        // Gathers the selected job documents so one call can evaluate them together.
        CollectionDocument jobs = new CollectionDocument(application);
        for (int i = 0; i < processes.size(); i++) {
            de.norvovex.pmkernel.Process process = processes.get(i);
            EntityList<Job> jobEntities = process.getJobs();
            for (int jobIndex = 0; jobIndex < jobEntities.size(); jobIndex++) {
                Document jobDoc = jobEntities.get(jobIndex).getDocument();
                // Only jobs whose External field is true are gathered; e.g. a process with three
                // jobs, one external, contributes one document.
                if (jobDoc.booleanValue("External")) {
                    jobs.addDocument(jobDoc);
                }
            }
        }
        // The amount comes entirely from getJobResult, called with false as its last argument;
        // with no external jobs the collection passed is empty.
        double amount = TurnoverForecast2Project.getJobResult(jobs, application, false);
        // Stamped with the current time, like the summing figures' seeds.
        return new BasicResult(resultId, new SimpleDatedValue(new Value(amount), new Date()));
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        // The initial total is 0 for the document, whatever its content.
        return new InitialTotalResult(ID, documentId, new Value(0));
    }
}
