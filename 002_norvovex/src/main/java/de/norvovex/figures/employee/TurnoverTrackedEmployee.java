/*
 * Computes an employee's tracked turnover from three parts added into one result. The first is the
 * tracked turnover of each job for the requested span. The second is the employee's own turnover,
 * read from the employee document between the parameter's dates. The third, for accumulated
 * requests, is this same figure for the previous period, fetched back through the figures manager.
 * Jobs are always asked for a single period, so earlier periods reach an accumulated total only
 * through that previous-period lookup. The employee's tracking start, itself another figure,
 * decides whether that lookup happens.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class TurnoverTrackedEmployee extends AbstractEmployeeFigure {
    public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Employee");

    public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager, 
            FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId (ID, figureParam.getId());
        BasicResult result = new BasicResult (resultId, new SimpleDatedValue (new Value (0.0), new Date()));

        // Accumulated, jobs are asked for this period alone; the previous period's value holds the rest.
        FigureRange figureRange = figureParam.getRange();
        if (figureRange == FigureRange.ACCUMULATED) {
            // For example, an accumulated request asks each job for the current period only; a
            // period request passes through as it is.
            figureRange = FigureRange.PERIOD;
        }

        // Turnover of jobs
        Employee employee = new EmployeeDocument (document);
        Iterator i = employee.getJobs().iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();
            // A new parameter is built instead of calling forDocument so that the range can differ
            // from the request. Interval, both dates and the flat flag are copied over.
            FigureParam jobParam = new BasicParam (job.getDocument(), figureRange, figureParam.getInterval(),
                    figureParam.getDate1(), figureParam.getDate2(), figureParam.isFlat());
            Result jobsResult = figuresManager.getFigure (clientId,
                    new SimpleFigureId (ProjectileFigureType.TURNOVER, SOURCE, "Job"), jobParam, maxAge, true);
            result.add (jobsResult);
        }

        // Costs of employee
        DateTime start = null;
        DateTime end = null;
        // For a total request both bounds stay null. Otherwise, a missing date1 or date2 leaves
        // just that bound null when calling findEmployeeTurnover.
        if (!figureParam.isTotal()) {
            if (figureParam.getDate1() != null) {
                start = new DateTime (figureParam.getDate1());
            }
            if (figureParam.getDate2() != null) {
                end = new DateTime (figureParam.getDate2());
            }
        }
        // The false argument is passed to findEmployeeTurnover as is.
        double employeeCosts = EmployeeUtils.findEmployeeTurnover (document, start, end, false);
        // The employee's own amount is added as a separate result under the same result id as the
        // job parts.
        result.add (new BasicResult (resultId, new SimpleDatedValue (new Value(employeeCosts), new Date())));


        // Accumulated
        if (figureParam.isAccumulated()) {
            Date trackingStart = null;
            Result employeeTrackStartResult = figuresManager.getFigure (clientId,
                    new SimpleFigureId (ProjectileFigureType.START, SOURCE, "Employee"), figureParam, maxAge, true);
            // When the start figure's value is null, trackingStart stays null and the
            // previous-period step is skipped.
            if (!employeeTrackStartResult.getValue().getValue().isNull()) {
                trackingStart = employeeTrackStartResult.getValue().getValue().dateValue().getTime();
            }
            // For example, if tracking began before this period's date1, the previous period's
            // figure is fetched and added. If tracking began on or after date1, nothing earlier is
            // added.
            if (trackingStart != null && trackingStart.before (figureParam.getDate1())) {
                FigureParam previousPeriod = BasicParam.previousPeriod (figureParam);
                // This asks for this same employee figure with the previous-period parameter. If
                // that parameter is still accumulated, the call repeats this step one period
                // further back, stopping once the tracking start is no longer before its date1.
                Result previousResult = figuresManager.getFigure (clientId, new SimpleFigureId (TYPE, SOURCE, "Employee"),
                        previousPeriod, maxAge, true);
                result.add (previousResult);
            }
        }

        return result;
    }

    public FigureId getFigureId() {
        return ID;
    }

    @Override // AbstractFigure
    public Result createInitialTotal (DocumentId documentId, Document document) {
        // The initial total is zero, the same starting point as the result in create.
        return new InitialTotalResult (ID, documentId, new Value(0));
    }
}
