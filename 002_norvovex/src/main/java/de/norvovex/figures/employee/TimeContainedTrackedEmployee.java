/*
 * Builds the employee-level figure for the TIME_CONTAINED type with tracked source by summing the
 * per-job figures of the same type and source. For each of the employee's jobs, a parameter is
 * derived for the job document. The figures manager resolves the "Job" variant, and each result is
 * added onto a result that starts at 0.0.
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

public class TimeContainedTrackedEmployee extends AbstractEmployeeFigure
{

    public final static FigureType TYPE = ProjectileFigureType.TIME_CONTAINED;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    /**
     * Employee key of this figure; per-job requests keep its type and source and switch to the
     * "Job" key.
     */
    public final static FigureId ID = new SimpleFigureId(
        TYPE,
        SOURCE,
        "Employee"
    );


    @Override
    public Result create(
        String clientId,
        FigureParam figureParam,
        FiguresManager figuresManager,
        FigureAgeDefinition maxAge
    ) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Starting from 0.0 means an employee with no jobs yields zero.
        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( 0.0 ),
                new Date()
            )
        );

        // The wrapper lists the employee's jobs for the loop.
        Employee employee = new EmployeeDocument( document );

        for ( Iterator i = employee.getJobs().iterator(); i.hasNext(); ) {
            Job job = (Job) i.next();

            // Derives the job's parameter from the employee's, pointing it at the job document
            // instead.
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );
            // The manager gets this call's client and maximum age, so it can compute the job
            // figure or reuse a stored one.
            Result jobResult = figuresManager.getFigure(
                clientId,
                new SimpleFigureId( TYPE, SOURCE, "Job" ),
                jobParam,
                maxAge,
                true
            );
            result.add( jobResult );
        }

        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal(
        DocumentId documentId,
        Document document
    ) {
        // An employee's starting total for this figure is zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }
}
