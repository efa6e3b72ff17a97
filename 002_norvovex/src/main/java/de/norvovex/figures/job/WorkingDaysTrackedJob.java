/*
 * Computes how many working days of a job fall inside the requested period, counting only days
 * between the job's first and last tracked dates. Those dates come from the tracked START and END
 * job figures via the figures manager. The period is intersected with that span and passed, with
 * the job's employee document, to the calendar of the configured branch. Without both tracked
 * dates the result stays zero, and accumulated requests add the same figure for the previous
 * period.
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
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class WorkingDaysTrackedJob extends AbstractJobFigure {

    public final static FigureType TYPE = ProjectileFigureType.WORKING_DAYS;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * "Job" marks the job level; the process figures put "Process" in the same place.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    @Override
    public Result create(
        String clientId, 
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge
    ) {
        
        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Zero default, stamped with the current time; it is returned as is when either tracked
        // job date is missing.
        BasicResult result = new BasicResult( 
            resultId, 
            new SimpleDatedValue( 
                new Value( 0.0d ), 
                new Date() ) );
        
        DateTime start = null;
        DateTime end = null;

        // For a total request both bounds stay null here and are filled from the tracked job dates
        // below.
        if( ! figureParam.isTotal() ) {
            if( figureParam.getDate1() != null ) {
                start = new DateTime( figureParam.getDate1() );
            }
            if( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }
        }

        Date jobStart = null;
        Date jobEnd = null;

        // Get start/end of job from tracking (might not be the same dates as start/end of job document)

        Result startTracked = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( 
                ProjectileFigureType.START, 
                SOURCE, 
                "Job" ), 
            figureParam, 
            maxAge, 
            true );

        Value startValue = startTracked.getValue().getValue();
        
        // A missing or null tracked start leaves jobStart null, which skips the whole calculation
        // further down.
        if( startValue != null && ! startValue.isNull() ) {
            jobStart = startValue.dateValue().getTime();

            // An open lower bound takes the tracked job start, so start is non-null whenever
            // jobStart is; the same holds for end and jobEnd, which is why the overlap branch can
            // call getTime without null checks.
            if( start == null ) {
                start = startValue.dateValue(); 
            }
        }

        Result endTracked = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( 
                ProjectileFigureType.END, 
                SOURCE, 
                "Job" ), 
            figureParam, 
            maxAge, 
            true );

        Value endValue = endTracked.getValue().getValue();
        if( endValue != null && ! endValue.isNull() ) {
            jobEnd = endValue.dateValue().getTime();

            if( end == null ) {
                end = endValue.dateValue();
            }
        }

        if( jobStart != null && jobEnd != null ) { // only calculate, if a job start and end date is given

            Application application = document.getApplication();
            Projectile projectile = application.getComponentOfType( Projectile.class );
            ConfigDocument config = projectile.getConfig();
            String branch = config.getFiliale();
            // The calendar is chosen by the branch string from the application's Projectile
            // configuration, so working days follow that branch's calendar.
            Calendar calUtil = projectile.getCalendar( branch );

            double workingDays = 0;

            // Comparisons are strict: a job ending exactly at the period's first moment still
            // reaches the calendar count.
            if( start != null && jobEnd.compareTo( start.getTime() ) < 0 ) {

                // Job ended before the period started
                workingDays = 0;
            } else if( end != null && end.getTime().compareTo( jobStart ) < 0 ) {

                // Job started after the period ended
                workingDays = 0;
            } else {

                // Example: period 1–31 March, job tracked 2 February to 20 March; start stays 1
                // March because it is not before the job start, end drops to 20 March, so days
                // from 1 to 20 March are counted.
                if( start.getTime().compareTo( jobStart ) < 0 ) {
                    // adjust start of period to start of job, since job cannot have
                    // been worked on before it started
                    start = new DateTime( jobStart );
                }

                if( jobEnd.compareTo( end.getTime() ) < 0 ) {

                    // adjust end of period to end of job,
                    // since it cannot have been worked on after it ended
                    end = new DateTime( jobEnd );
                }

                // Applied after clamping, so it acts on whichever end is finally used, tracked job
                // end or requested period end.
                end.setMidnight( true );

                Job job = new JobDocument( document );
                // The employee is read through the job wrapper and cast to EmployeeDocument; the
                // calendar receives its underlying document.
                EmployeeDocument emp = ( EmployeeDocument ) job.getEmployee();
                Document employee = emp.getDocument();

                workingDays = calUtil.getWorkingDays( projectile, employee, start, end, null, true );
            }

            result = new BasicResult( 
                resultId, 
                new SimpleDatedValue( 
                    new Value( workingDays ), 
                    new Date() ) );

            // Only when the job began before this period's first date can earlier periods hold
            // working days to add.
            if( figureParam.isAccumulated() ) {

                // Job started before first date of period?
                if( jobStart != null && jobStart.before( figureParam.getDate1() ) ) {

                    // Add results from previous period
                    FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
                    // Asks for this same figure id for the preceding period, so that call may add
                    // its own predecessor in turn, stepping back until a period's first date is
                    // not after the job start.
                    Result previousResult = figuresManager.getFigure(
                        clientId, 
                        new SimpleFigureId( 
                            TYPE,
                            SOURCE, 
                            "Job" ), 
                        previousPeriod, 
                        maxAge, 
                        true );

                    result.add( previousResult );
                }
            }
        }

        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }
    
}
