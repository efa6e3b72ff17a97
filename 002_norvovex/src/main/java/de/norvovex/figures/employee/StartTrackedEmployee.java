/*
 * Finds the earliest tracked start date for an employee. It takes the smallest of the job-level
 * start figures of all the employee's jobs and the start date of the employee's tracking
 * documents. Each job figure is fetched from the figures manager with the parameter re-targeted to
 * that job. A null date never replaces a known one, and an earlier date always replaces a later
 * one. The found date is returned as a date-typed value; if no source yields a date, a separately
 * created value is returned instead.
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class StartTrackedEmployee extends AbstractEmployeeFigure {
    
    public static final FigureType TYPE = ProjectileFigureType.START;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    @Override
    public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        
        Document doc = param.getDocument(); 
        ResultId resultId = new SimpleResultId (ID, param.getId());
        
        // start stays null until the first non-null date is seen.
        DateTime start = null;
        
        Employee employee = new EmployeeDocument (doc);

        for (Iterator i = employee.getJobs().iterator(); i.hasNext();) {            
            Job job = (Job) i.next();
            FigureParam jobParam = param.forDocument (job.getDocument());
            Result jobResult = figuresManager.getFigure(clientId, new SimpleFigureId (TYPE, SOURCE, "Job"), jobParam, maxAge, true);       
            
            // The job result's dated value is unwrapped twice to reach the raw value, which is
            // then read as a date and may be null.
            Value jobStart = jobResult.getValue().getValue();
            
            DateTime jobDate = jobStart.dateValue();
            
            // Running minimum: if one job starts later than another, the earlier job's date
            // remains, and a job with no date leaves the current minimum unchanged.
            if (start == null) {
                start = jobDate;
            } else if (jobDate != null) {
                if (jobDate.compare (start) < 0) {
                    start = jobDate;
                }
            }
            
        }
        
        // The tracking documents' start competes with the job minimum under the same rule, so it
        // wins only if it is earlier or no job supplied a date.
        DateTime startTrackingDocuments = EmployeeUtils.getTrackingDocumentsStart (doc);
        if (start == null) {
            start = startTrackingDocuments;
        } else if (startTrackingDocuments != null) {
            if (startTrackingDocuments.compare (start) < 0) {
                start = startTrackingDocuments;
            }
        }
        
        if (start != null) {
            // The date is wrapped in a value of type TYPE_DATE; the no-start result below and the
            // initial total use the same type, keeping the figure's value type consistent.
            return new BasicResult (resultId, new SimpleDatedValue (new Value (new Value (start), Value.TYPE_DATE), new Date()));
        }
        
        return new BasicResult (resultId, new SimpleDatedValue (Value.create ((byte) 4), new Date()));
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal (DocumentId key, Document document) {
        // Because this figure holds a date, a new key starts with an empty date-typed value rather
        // than the number zero.
        return new InitialTotalResult (ID, key, new Value (Value.TYPE_DATE));
    }

}
