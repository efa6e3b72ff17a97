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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Remaining time calculated from job progress, for jobs that are not yet over relative to the
 * period; for a period it is spread over working days up to the job end.
 */
public class RemainingTimeEmployeeCalculatedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
  public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();
    Application application = document.getApplication();

    DateTime start = null;
    DateTime end = null;
    // Start is only taken when an end is given; a period with just a start is treated like a total
    // here.
    if ( !figureParam.isTotal() && figureParam.getDate2() != null ) {

      start = new DateTime( figureParam.getDate1() );
      end = new DateTime( figureParam.getDate2() );

    }

    double remainingTime = 0;

    // Without a planned end date the result is 0.
    if ( document.getValue( "EndDatePlanning" ).isNull() == false ) {

      // rest time is only calculated for jobs in the future
      DateTime today = application.getLocalTime().now();
      DateTime jobEnd = document.dateValue( "EndDatePlanning" );

      Date startDate = null, endDate = null;
      if ( end != null ) {
        endDate = end.getTime();
      }
      if ( start != null ) {
        startDate = start.getTime();
      }

      TimePeriod period = new TimePeriod( start, end );

      // job is not in the future if the period ends before today OR the job
      // ends before the period starts and today is outside the period
      if ( ( endDate == null || endDate.before( today.getTime() ) == false ) && ( startDate == null || jobEnd.getTime().before( startDate ) == false || period
          .isInside( today ) ) ) {
        // job is still in the future

        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

        Job job = new Job( document );

        // Progress is read as of midnight today, whatever period is asked for.
        DateTime tonight = new DateTime( today );
        tonight.setMidnight( true );

        Progress progress = job.findProgress( tonight.getTime(),
            timeTrackingCache );

        if ( progress != null ) {

          Double temp = progress.getTimeToCompletion();

          if ( temp != null ) {

            remainingTime = temp;

          }

        }

        if ( !figureParam.isTotal() ) {

          // distribute the remaining time over the planned end
          // of the job based on working days
          // This makes sense if the start and end dates of
          // the figure fall into the job duration.
          // e. g. if we want to know the remaining time for the
          // current month and the job has got 2 more months
          // we distribute 1/2 of the whole remaining time to
          // this month.

          try {

            Document employee = document.followLink( "Employee", false );

            if ( employee != null ) {

              Projectile projectile = application
                  .getComponentOfType( Projectile.class );

              Calendar cal = projectile.getStandardCalendar();

              DateTime periodStart = new DateTime( start );

              // Days already past are not counted; the period share begins today at the earliest.
              if ( periodStart.compare( today ) < 0 ) {
                periodStart = new DateTime( today );
              }

              // add one day to ignore times (today, previous days)
              DateTime jobEndInclusive = new DateTime( jobEnd );
              // Adding one day makes the end date count as a full day.
              jobEndInclusive.add( java.util.Calendar.DATE, 1 );

              DateTime periodEndInclusive = new DateTime( end );
              periodEndInclusive.add( java.util.Calendar.DATE, 1 );

              double daysUntilJobEnd = cal.getWorkingDays( projectile,
                  employee, today, jobEndInclusive, null, true );

              double daysInInterval = cal.getWorkingDays( projectile, employee,
                  periodStart, periodEndInclusive, null, true );

              double weight = 1;

              // Weight stays 1 when no working days remain or the period covers at least the rest
              // of the job. Example: 10 h left, 5 working days in the period, 20 until job end
              // gives 2.5 h.
              if ( daysUntilJobEnd != 0 ) {

                if ( daysInInterval < daysUntilJobEnd ) {

                  weight = daysInInterval / daysUntilJobEnd;

                }

              }

              remainingTime *= weight;

            }

          } catch ( Exception ex ) {

            application.log( ex );

          }

        }

      }

    }

    ResultId remainingTimeResultId = new SimpleResultId( ID, figureParam.getId() );

    BasicResult result = new BasicResult( remainingTimeResultId, new SimpleDatedValue( new Value( remainingTime ), new Date() ) );

    return result;

  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId documentId, Document document) {
    return new InitialTotalResult( ID, documentId, new Value( 0 ));
  }

}
