/*
 * Computes a job's chargeable time figure from the Job helper's assessable time, either for the
 * whole job or for the requested date range. For a ranged request with the accumulated flag, it
 * first asks the figures manager for the job's tracked start figure. When tracking began before
 * the range, it also asks the manager for this same figure over the previous period and adds it
 * in. That request can itself reach further back, so earlier periods are summed back to the start
 * of tracking. Every result is dated with the current time.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeChargeableJob extends AbstractJobFigure {

  public final static FigureType TYPE = ProjectileFigureType.TIME;
  public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
  /**
   * The accumulated branch rebuilds this same type, source and "Job" combination, so the manager
   * computes this class again for the previous period.
   */
  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  public TimeChargeableJob() {
    super();
  }

  /**
   * Uses the Job's "getAssessableTime" to compute the chargeable time.
   *
   */
  @Override
  public Result create(
      String clientId,
      FigureParam param,
      FiguresManager fmgr,
      FigureAgeDefinition maxAge
  ) {

    Document doc = param.getDocument();

    ResultId id = new SimpleResultId( ID, param.getId() );

    Job jobUtil = new Job( doc );

    // for the total value, it is easy
    if( param.isTotal() ) {

      // A total request ignores both dates and uses the no-argument form of getAssessableTime.
      return new BasicResult(
          id,
          new SimpleDatedValue(
            new Value( jobUtil.getAssessableTime() ),
            new Date()
          )
      );

    }

    // for the time-period specific value ...
    DateTime start = null;

    // A missing date is passed on to getAssessableTime as a null bound.
    if( param.getDate1() != null ) {
      start = new DateTime( param.getDate1() );
    }

    DateTime end = null;

    if( param.getDate2() != null ) {
      end = new DateTime( param.getDate2() );
    }

    double time = jobUtil.getAssessableTime( start, end, true );

    BasicResult result = new BasicResult(
        id,
        new SimpleDatedValue(
            new Value( time ),
            new Date()
        )
    );

    // for the accumulated values ...
    if( param.isAccumulated() ) {

      Date trackingStart = null;

      // Passes the same param, so the start figure is looked up for the same job document.
      Result jobStartResult = fmgr.getFigure(
          clientId,
          new SimpleFigureId(ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job"),
          param,
          maxAge,
          true
      );

      // A null start value leaves trackingStart null, which skips the previous-period lookup
      // below.
      if( ! jobStartResult.getValue().getValue().isNull() ) {
        trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
      }

      // is there any previous data (i.e. data outside the current period)?
      if( trackingStart != null && trackingStart.before( param.getDate1() ) ) {

        // Assuming monthly periods with tracking begun in January, a March request adds February.
        // February adds January, and January stops because tracking did not begin before its first
        // date.
        FigureParam previousParam = BasicParam.previousPeriod( param );

        Result previousResult = fmgr.getFigure(
            clientId,
            new SimpleFigureId( TYPE, SOURCE, "Job" ),
            previousParam,
            maxAge,
            true
        );

        // Adds the previous period's result into this one, so the value becomes a running total up
        // to the end of the range.
        result.add( previousResult );

      }

    }

    return result;

  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId docId, Document doc) {
    // The initial total is zero whatever the document holds.
    return new InitialTotalResult(
        ID,
        docId,
        new Value( 0 )
    );
  }

}
