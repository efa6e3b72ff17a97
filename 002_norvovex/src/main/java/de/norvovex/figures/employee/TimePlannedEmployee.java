/*
 * Builds an employee's planned time figure by asking the figures manager for the planned job
 * figure of each of the employee's jobs. The employee is read from the document in the figure
 * parameter. Each job is queried with that parameter moved onto the job's own document. The job
 * results are added one by one into a result that starts at zero and carries this figure's id with
 * the request's parameter id.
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

public class TimePlannedEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    /**
     * Only the last key differs from the job figure queried in create; the type and source are
     * shared.
     */
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager, 
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        // A fresh zero value with the current time; if the employee has no jobs, the loop adds
        // nothing and this is the result.
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
        Employee employee = new EmployeeDocument (document);
        Iterator i = employee.getJobs().iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();
            // forDocument keeps the request's other settings in the figure parameter but points it
            // at the job's document, so the job figure is computed for that job.
            FigureParam jobParam = figureParam.forDocument (job.getDocument());
            Result jobResult = figuresManager.getFigure (clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), jobParam,
                    maxAge, true);
            result.add (jobResult);
        }
        return result;
    }

    public FigureId getFigureId () {
        return ID;
    }

    @Override // AbstractFigure 
    public Result createInitialTotal (DocumentId documentId, Document document) {
        // The starting total is zero, in line with the zero value create begins from.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
