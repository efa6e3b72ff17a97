/*
 * Reports the employee-estimated remaining time of a job from the progress found at a cut-off
 * date. It also attaches the job's completion, as a percentage, as an extra result under the
 * completion figure's id. The cut-off is the figure's second date for a non-total figure, and
 * otherwise midnight of the current local day. A new time-tracking cache is created on each call.
 * When no progress or value is found, both the remaining time and the completion are 0.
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
import com.cyteto.v20.figures.base.BasicCompoundResult;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class RemainingTimeEmployeeEstimatedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
  public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();
    Application application = document.getApplication();

    DateTime end = null;
    if ( !figureParam.isTotal() && figureParam.getDate2() != null ) {

      end = new DateTime( figureParam.getDate2() );

    }

    Date endDate = null;
    if ( end != null ) {
      endDate = end.getTime();
    } else {

      // Total figures and figures without a second date fall back to today, moved to midnight by
      // setMidnight, as the cut-off.
      DateTime tonight = application.getLocalTime().now();
      tonight.setMidnight( true );

      endDate = tonight.getTime();

    }

    TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

    Job job = new Job( document );
    // The progress found here feeds both the remaining time and the completion added below.
    Progress progress = job.findProgress( endDate, timeTrackingCache );

    double remainingTime = 0;

    if ( progress != null ) {

      Double temp = progress.getTimeToCompletion();

      if ( temp != null ) {

        remainingTime = temp;

      }

    }

    ResultId remainingTimeResultId = new SimpleResultId( ID, figureParam.getId() );

    // A compound result is used so that the completion can travel along with the remaining time as
    // an "other" result.
    BasicCompoundResult result = new BasicCompoundResult( remainingTimeResultId, new SimpleDatedValue( new Value( remainingTime ), new Date() ) );

    // also add completion of job as "other"
    //  otherwise in total value for "Aufwand" and "Umsatz", "Rest Aufwand" - calc values would end up being a problem
    double completion = 0;
    if ( progress != null ) {
      Double temp = progress.getState();
      if ( temp != null ) {
        completion = temp;
      }
    }
    ResultId completionResultId = new SimpleResultId( CompletionEmployeeEstimatedJob.ID, figureParam.getId() );
    // The state is multiplied by 100, so a state of 0.75 is reported as 75.
    Result stateResult = new BasicResult( completionResultId, new SimpleDatedValue( new Value(completion * 100), new Date() ) );
    // The added result keeps the same parameter id but carries the completion figure's id, so it
    // can be told apart from the remaining time.
    result.addOther( stateResult );

    return result;

  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId documentId, Document document) {
    // Every job starts its total at 0.
    return new InitialTotalResult( ID, documentId, new Value( 0 ));
  }

}
