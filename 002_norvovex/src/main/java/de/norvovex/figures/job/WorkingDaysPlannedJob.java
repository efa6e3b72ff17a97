/*
 * Counts the planned working days of a job within a requested period, or over the job's whole
 * planned range for totals. The period is clamped to the job's planned begin and end, and the days
 * are counted with the standard calendar for the job's employee. Jobs lacking a planned date, or
 * not overlapping the period, yield zero. For accumulated requests, the previous period's figure
 * is fetched through the manager and added to the result.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class WorkingDaysPlannedJob
extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.WORKING_DAYS;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

    public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");

    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value(0.0), new Date()));
        
        Job job = new JobDocument(document);
        Date jobStart = job.getBeginDatePlanning();
        Date jobEnd = job.getEndDatePlanning();
        DateTime start = null;
        DateTime end = null;
        // For periods, either bound may stay null. For totals, the job's planning dates are used,
        // so a job without them leaves start or end null.
        if (!figureParam.isTotal()) {
            if (figureParam.getDate1()!=null) {
                start = new DateTime(figureParam.getDate1());
            }
            if (figureParam.getDate2()!=null) {
                end = new DateTime(figureParam.getDate2());
            }
        }
        else {
            start = jobStart!=null ? new DateTime(jobStart) : null;
            end = jobEnd!=null ? new DateTime(jobEnd) : null;
        }
        
        // Calculate number of days:
        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Calendar calUtil = projectile.getStandardCalendar();
        double workingDays = 0.0;
        // Jobs without planned begin or end date yield no working days.
        if (jobStart==null || jobEnd==null) {
            workingDays = 0.0;
        }
        else
        if (start!=null && jobEnd.compareTo(start.getTime())<0) {
            // job ended before period started - jobs are not blocking periods (days) before they start
            workingDays = 0.0;
        }
        else
        if (end!=null && end.getTime().compareTo(jobStart)<0) {
            // job starts after period has ended - jobs are not blocking periods (days) after they end
            workingDays = 0.0;
        }
        else {
            // A missing period bound is replaced by the corresponding job date.
            DateTime periodStart = start;
            DateTime periodEnd = end;
            // Clamping example: a period of 1 to 31 March and a job planned from 10 to 20 March
            // give a count over 10 to 20 March.
            if (periodStart==null || periodStart.getTime().compareTo(jobStart)<0)
                periodStart = new DateTime(jobStart);
            if (periodEnd==null || jobEnd.compareTo(periodEnd.getTime())<0)
                periodEnd = new DateTime(jobEnd);
            periodEnd.setMidnight(true);
            EmployeeDocument emp = (EmployeeDocument)job.getEmployee(); 
            Document employee = emp.getDocument();
            workingDays = calUtil.getWorkingDays(projectile, employee, periodStart, periodEnd, null, true);
        }
        // The zero result created above is replaced here; it serves only as an initial value.
        result = new BasicResult(resultId, new SimpleDatedValue(new Value(workingDays), new Date()));
        
		// Add data of previous period:
		if (figureParam.isAccumulated() && jobStart!=null && jobStart.before(figureParam.getDate1())) {
			FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
			// A fresh SimpleFigureId built from the same type, source and name matches ID.
			Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), previousPeriod, maxAge, true);
			result.add(previousResult);
		}
        return result;
    }

    public FigureId getFigureId() {
        return ID;
    }

    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(ID, documentId, new Value(0));
    }

}
