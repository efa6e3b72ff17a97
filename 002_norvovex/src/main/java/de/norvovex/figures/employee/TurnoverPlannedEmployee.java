/*
 * Builds an employee's planned turnover from the planned turnover of each of the employee's jobs.
 * The employee is read from the figure parameter's document. Each job's figure is requested from
 * the figures manager with the parameter moved onto the job document. A job result only
 * contributes when its value is not null. As a result, the employee figure starts at zero and adds
 * only the jobs that carry a value.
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

public class TurnoverPlannedEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    /**
     * Same type and source as the per-job figure requested in create, which differs only by the
     * "Job" key.
     */
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager,
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        // Zero value dated now; it stays the result if no job has a value.
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        Employee employee = new EmployeeDocument (document);
        Iterator i = employee.getJobs().iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();
            FigureParam jobParam = figureParam.forDocument (job.getDocument());
            Result jobResult = figuresManager.getFigure (clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam,
                    maxAge, true);
            // Job results whose value is null are skipped. For example, of two jobs where one has
            // no planned value, only the other is added.
            if (jobResult.getValue() != null) {
                result.add (jobResult);
            }
        }
        return result;
    }

    public FigureId getFigureId() {
        return ID;
    }

    @Override // AbstractFigure 
    public Result createInitialTotal (DocumentId documentId, Document document) {
        // The initial total is zero for this id and document.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
