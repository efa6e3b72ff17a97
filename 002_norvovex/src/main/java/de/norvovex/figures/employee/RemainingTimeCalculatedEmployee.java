/*
 * Builds an employee's calculated remaining time as the sum of the same figure type and source
 * computed for each of the employee's jobs. For every job, the request parameter is re-targeted to
 * the job's document and the job-level figure is obtained from the figures manager. Each job
 * result is added into one result that starts at zero, so an employee without jobs yields 0.0.
 * There is no date handling or accumulation of its own; those come from whatever the job-level
 * figure does with the re-targeted parameter.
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

public class RemainingTimeCalculatedEmployee extends AbstractEmployeeFigure {
    
    public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
    public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
    public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    @Override
    public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        
        Document doc = param.getDocument(); 
        ResultId resultId = new SimpleResultId (ID, param.getId());
        
        // The zero starting value is what remains when the employee has no jobs.
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));
               
        Employee employee = new EmployeeDocument (doc);
                
        for (Iterator i = employee.getJobs().iterator(); i.hasNext();) {
            
            Job job = (Job) i.next();
            
            // forDocument keeps the rest of the parameter and swaps in the job's document, so each
            // job is evaluated for the same request.
            FigureParam jobParam = param.forDocument (job.getDocument());
            
            // The "Job" key selects the job-level counterpart of this figure; its results are
            // merged into the employee result through add.
            Result jobResult = figuresManager.getFigure(clientId, new SimpleFigureId (TYPE, SOURCE, "Job"), jobParam, maxAge, true);       
            result.add (jobResult);
        }
   
        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal (DocumentId key, Document document) {
        // A new key starts at the number zero, matching the summed job values.
        return new InitialTotalResult (ID, key, new Value (0));
    }

}
