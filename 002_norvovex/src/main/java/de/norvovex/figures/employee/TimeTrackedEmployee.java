/*
 * Adds up an employee's tracked time from the tracked time of each of the employee's jobs. The
 * employee is read from the figure parameter's document. Each job is looked up through the figures
 * manager as the job-level figure with the same type and source, using the request's parameter
 * moved onto that job's document. Every job result is added into an employee result that begins at
 * zero, dated with the current time.
 */
package de.norvovex.figures.employee;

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

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

/**
 * Summary: Total tracked time for all jobs.
 */
public class TimeTrackedEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * Shares type and source with the per-job figure fetched in create; only the final key "Job"
     * differs.
     */
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        // With no jobs the loop body never runs, and this zero value is returned as the employee's
        // tracked time.
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        Employee employee = new EmployeeDocument (document);

        // tracked time of the jobs

        Iterator i = employee.getJobs().iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();
            FigureParam jobParam = figureParam.forDocument (job.getDocument());
            // The final argument true and the request's maxAge are handed to the manager for each
            // job lookup unchanged.
            Result jobResult = figuresManager.getFigure (clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam,
                    maxAge, true);
            result.add (jobResult);
        }

        return result;
    }

    public FigureId getFigureId() {
        return ID;
    }

    @Override // AbstractFigure
    public Result createInitialTotal (DocumentId documentId, Document document) {
        // The initial total starts at zero for this figure id and the given document.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
