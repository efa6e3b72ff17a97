/*
 * Counts the standard-calendar working days of a project's planned duration that have already
 * passed within the requested period. create takes the period from the parameter, or from the
 * planned begin and end for a total, and caps the end at today. It returns zero when the period
 * and the planned duration don't overlap or lie ahead. Otherwise it clips the period to the
 * planned duration before asking the calendar. Accumulated parameters add the figure of the
 * previous period.
 */
package de.norvovex.figures.project;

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
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class PassedWorkingDaysPlannedProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.PASSED_WORKING_DAYS;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId(ID, figureParam.getId());
        BasicResult result = new BasicResult(resultId, new SimpleDatedValue(
                new Value(0.0), new Date()));

        final Project project = new ProjectDocument(document);

        Date projectStart = project.getProjectBeginDatePlanning();
        Date projectEnd = project.getProjectEndDatePlanning();

        Application application = document.getApplication();
        DateTime today = application.getLocalTime().now();
        DateTime start = null;
        DateTime end = null;

        if (!figureParam.isTotal()) {
            if (figureParam.getDate1() != null) {
                start = new DateTime(figureParam.getDate1());
            }
            if (figureParam.getDate2() != null) {
                end = new DateTime(figureParam.getDate2());
            }
        } else {
            start = new DateTime(projectStart);
            end = new DateTime(projectEnd);
        }

        // do not evaluate period in the future
        if (end != null && today.compareTo(end) < 0) {
            // A copy of today, so the later in-place setMidnight on the period end cannot alter
            // today itself.
            end = new DateTime(today);
        }

        Projectile projectile = application.getComponentOfType(Projectile.class);
        Calendar calUtil = projectile.getStandardCalendar();

        double workingDays = 0;
        // Zero cases are checked in order: the period starts after today, ends before it starts,
        // starts after the planned end, or ends before the planned begin. A period starting
        // tomorrow, for example, yields 0 without consulting the calendar.
        if (start != null && today.compareTo(start) < 0) {
            workingDays = 0;
        } else if ((start != null) && end != null && (end.compareTo(start) < 0)) {
            workingDays = 0;
        } else if (start != null && projectEnd != null && (projectEnd.compareTo(start.getTime()) < 0)) {
            workingDays = 0;
        } else if (end != null && projectStart != null && (end.getTime().compareTo(projectStart) < 0)) {
            workingDays = 0;
        } else {
            // Clipping to the planned range: take a period from day 1 to day 31, today on day 15
            // and a planned begin on day 5. The end was already capped to day 15 and the start
            // moves to day 5, so working days from day 5 to day 15 are counted.
            DateTime periodStart = start;
            DateTime periodEnd = end;
            if (projectStart != null && periodStart.getTime().compareTo(projectStart) < 0) {
                periodStart = new DateTime(projectStart);
            }
            if (projectEnd != null && projectEnd.compareTo(periodEnd.getTime()) < 0) {
                periodEnd = new DateTime(projectEnd);
            }

            // periodEnd is changed in place by setMidnight(true) before counting; it may be the
            // very same object as end.
            periodEnd.setMidnight(true);
            workingDays = calUtil.getWorkingDays(projectile, null, periodStart, periodEnd, null, true);

        }

        result = new BasicResult(resultId, new SimpleDatedValue(
                new Value(workingDays), new Date()));

        /* add previous value */
        if (figureParam.isAccumulated()
                && (projectStart != null)
                && projectStart.before(figureParam.getDate1())) {
            FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
            Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
            result.add(previousResult);
        }
        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult(ID, documentId, new Value(0));
    }
}
