/*
 * Counts the working days of a job's planned period that have already passed, using the Projectile
 * standard calendar and the job's employee. create takes a range from the parameter or, for a
 * total request, from the job's planned begin and end, and caps the range at the current local
 * time. It returns zero for each case where no planned day falls inside; otherwise it clips the
 * range to the planned period and asks the calendar for the working days. For accumulated requests
 * it adds the previous period's figure while the planned begin lies before the period start.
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

public class PassedWorkingDaysPlannedJob
extends AbstractJobFigure {

    
    public final static FigureType TYPE = ProjectileFigureType.PASSED_WORKING_DAYS;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public final static FigureId ID
        = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        
        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );
        
        // This zero result is replaced further down on every path, so it only serves as an initial
        // value.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        
        // get job start and end
        Job job = new JobDocument( document );
        Date jobStartDate = job.getBeginDatePlanning();
        Date jobEndDate = job.getEndDatePlanning();
        
        Application app = document.getApplication();
        // now is the application's local time; it both caps the end bound and decides whether the
        // range lies in the future.
        DateTime now = app.getLocalTime().now();
        
        DateTime date1 = null;
        DateTime date2 = null;
        // A total request covers the whole planned job period; the planned dates are wrapped only
        // when both are set.
        if( !param.isTotal() ) {
            if( param.getDate1() != null ) {
                date1 = new DateTime( param.getDate1() );
            }
            if( param.getDate2() != null ) {
                date2 = new DateTime( param.getDate2() );
            }
        }
        else if( jobStartDate != null && jobEndDate != null ) {
            date1 = new DateTime( jobStartDate );
            date2 = new DateTime( jobEndDate );
        }
        
        // count working days only up to now
        if( date2 != null && now.compareTo( date2 ) < 0 ) {
            
            date2 = new DateTime( now );
            
        }
        
        Projectile projectile = app.getComponentOfType( Projectile.class );
        Calendar calUtil = projectile.getStandardCalendar();
        
        double workingDays = 0;
        
        // This check comes first because the later branches that compare against jobStartDate or
        // jobEndDate rely on both being non-null.
        if( jobStartDate == null || jobEndDate == null ) {
            
            // no planned job period
            workingDays = 0;
            
        }
        else
            
        if( date1 != null && now.compareTo( date1 ) < 0 ) {
            
            // period lies in the future
            workingDays = 0;
            
        }
        else
            
        if( date1 != null && date2 != null && date2.compareTo( date1 ) < 0 ) {
            
            // empty period
            workingDays = 0;
            
        }
        else

        if( date1 != null && jobEndDate.compareTo( date1.getTime() ) < 0 ) {

            // already finished
            workingDays = 0;

        }
        else
        
        if( date2 != null && date2.getTime().compareTo( jobStartDate ) < 0 ) {
            
            // not yet started
            workingDays = 0;
            
        }
        else {

            // limit the period to the planned job period
            DateTime workingDays1 = date1;
            DateTime workingDays2 = date2;
            
            // Example: planned days 1 to 30, requested days 15 to 45 and now on day 20: date2 was
            // capped to day 20, no zero case applies, the start stays day 15 and the end stays day
            // 20, so the calendar counts working days from day 15 to day 20.
            if( workingDays1.getTime().compareTo( jobStartDate ) < 0 ) {
                workingDays1 = new DateTime( jobStartDate );
            }
            if( jobEndDate.compareTo( workingDays2.getTime() ) < 0 ) {
                workingDays2 = new DateTime( jobEndDate );
            }
            // The end bound is set to midnight after clipping, so this holds whether the end came
            // from the parameter, from now or from the planned end.
            workingDays2.setMidnight( true );

            EmployeeDocument emp = (EmployeeDocument)job.getEmployee();
            Document employee = emp.getDocument();
            workingDays = calUtil.getWorkingDays( projectile, employee, workingDays1, workingDays2, null, true );
        }
            
        result = new BasicResult( resultId, new SimpleDatedValue( new Value( workingDays ), new Date() ) );
            

        // add sum
        if( param.isAccumulated() ) {

            // Accumulation depends on the planned begin date alone, so previous periods are added
            // even when the current period returned zero.
            if( jobStartDate != null && jobStartDate.before( param.getDate1() ) ) {

                FigureParam previousParam = BasicParam.previousPeriod( param );
                Result previousResult
                    = figuresManager.getFigure(
                        clientId,
                        new SimpleFigureId( TYPE, SOURCE, "Job" ),
                        previousParam,
                        maxAge, true );

                result.add( previousResult );

            }
        }
        
        return result;
        
    }
    

    public FigureId getFigureId() {
        return ID;
    }

    
    public Result createInitialTotal( DocumentId sourceDocumentId, Document document ) {
    
        // Numeric zero starts the total.
        return new InitialTotalResult( ID, sourceDocumentId, new Value( 0 ) );
        
    }

    
}
