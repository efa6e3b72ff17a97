/*
 * Reports the time to completion stored in the job's last estimation, as found by JobUtils within
 * the figure's date range. A total figure passes no bounds. A non-total figure passes whichever of
 * its two dates are set, so either end of the range may be open. With no estimation found the
 * figure is 0, and negative estimates are clamped to 0.
 */
package de.norvovex.figures.job;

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

import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class RemainingTime2EmployeeEstimatedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME2;
  public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();

    boolean isTotal = figureParam.isTotal();

    DateTime start = null;
    DateTime end = null;
    // For totals both bounds stay null, so the last estimation is searched without any date limit.
    if ( !isTotal ) {

      if ( figureParam.getDate1() != null ) {
        start = new DateTime( figureParam.getDate1() );
      }

      if ( figureParam.getDate2() != null ) {
        end = new DateTime( figureParam.getDate2() );
      }

    }

    Document lastEstimation = null;
    double timeToCompletion = 0;
    lastEstimation = JobUtils.getLastEstimation( document, start, end );
    if ( lastEstimation != null ) {
      // Reads the stored "TimeToCompletion" field of the estimation document directly, without
      // recomputing it.
      timeToCompletion = lastEstimation.doubleValue( "TimeToCompletion" );
    }

    // An estimate of -3 h is reported as 0, so the figure never goes below zero.
    if ( timeToCompletion < 0 ) {
      timeToCompletion = 0;
    }

    ResultId remainingTimeResultId = new SimpleResultId( ID, figureParam.getId() );

    // The result is stamped with the current time.
    BasicResult result = new BasicResult( remainingTimeResultId, new SimpleDatedValue( new Value( timeToCompletion ), new Date() ) );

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
