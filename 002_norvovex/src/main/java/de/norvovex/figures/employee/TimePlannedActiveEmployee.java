/*
 * Builds an employee's planned-active time figure from the employee's jobs. The employee is read
 * from the document held by the figure parameter. For each job, the parameter is retargeted to
 * that job's document with forDocument, and the figures manager is asked for the job-level figure
 * with the same type and source. Every job result is added into one employee result, which starts
 * at zero.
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

public class TimePlannedActiveEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED_ACTIVE;
    /**
     * The job figure requested in create uses this same type and source but the "Job" key instead
     * of "Employee".
     */
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        // The zero start value is stamped with the current time, so an employee with no jobs gets
        // back exactly this zero.
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        Employee employee = new EmployeeDocument (document);

        Iterator i = employee.getJobs().iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();
            FigureParam jobParam = figureParam.forDocument (job.getDocument());
            // clientId and maxAge pass through unchanged, so every job lookup runs for the same
            // client and age definition as the employee request.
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
        // The initial total is zero for this figure id and document, the same starting point
        // create uses.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
