/*
 * Sums the assessable time of the checked periods in done time-tracking records that link to a
 * job. The records can be limited to a date range on each record's Date field. The query and the
 * summing run for every request. For accumulated requests, the tracked job start figure decides
 * whether the same figure for the previous period is fetched from the figures manager and added.
 * Each result is dated with the current time.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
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

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;

public class TimeCheckedJob extends AbstractJobFigure {

  public final static FigureType TYPE = ProjectileFigureType.TIME;
  public final static FigureSource SOURCE = ProjectileFigureSource.CHECKED;
  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  public TimeCheckedJob() {
    super();
  }

  /**
   * This Time Checked figure sums up the checked periods of all time tracking records.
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
    Application app = doc.getApplication();

    ResultId id = new SimpleResultId( ID, param.getId() );

    DateTime date1 = null;
    DateTime date2 = null;

    // For total requests both bounds stay null, so no date conditions are added and every done
    // record of the job counts.
    if( ! param.isTotal() ) {
      if( param.getDate1() != null ) {
        date1 = new DateTime( param.getDate1() );
      }
      if( param.getDate2() != null ) {
        date2 = new DateTime( param.getDate2() );
      }
    }

    double checkedTime = 0.0;

    Query query = new Query();
    // Turning access control off keeps the sum from depending on which records the calling user
    // may see.
    query.setAccessControl( false );
    query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
    // Only records whose Job field links to this job document are returned.
    query.add(
        Query.exp(
            "Job",
            "=",
            new Value( doc.createDocumentLink() )
        )
    );
    // Both bounds are inclusive, and a missing date leaves that side of the range open. Filtering
    // uses the record's Date, not the dates of its periods.
    if( date1 != null ) {
      query.add(
          Query.exp(
              "Date",
              ">=",
              new Value( date1 )
          )
      );
    }
    if( date2 != null ) {
      query.add(
          Query.exp(
              "Date",
              "<=",
              new Value( date2 )
          )
      );
    }

    CollectionDocument tts = app.performQuery( query );

    Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

    // A record can hold several periods, and only those flagged as checked add their time.
    // Example: periods of 2.0, 1.5 and 0.5 hours with the first and third checked add 2.5.
    for( TimeTracking ttUtil : timeTrackingUtils ) {

      int periodCount = ttUtil.getPeriodCount();

      for( int p=0; p<periodCount; p++ ) {

        if( ttUtil.getChecked( p ) ) {
          checkedTime += ttUtil.getAssessableTime( p );
        }

      }

    }

    // finally create the result

    BasicResult result = new BasicResult(
        id,
        new SimpleDatedValue(
            new Value( checkedTime ),
            new Date()
        )
    );

    // accumulated ...

    if( param.isAccumulated() ) {

      Date trackingStart = null;

      // Passes the same param, so the start figure belongs to the same job.
      Result jobStartResult = fmgr.getFigure(
          clientId,
          new SimpleFigureId(ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job" ),
          param,
          maxAge,
          true
      );

      // A null start value leaves trackingStart null, and no previous period is added.
      if( ! jobStartResult.getValue().getValue().isNull() ) {
        trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
      }

      // is there any previous data (i.e. data outside the current period)?
      if( trackingStart != null && trackingStart.before( param.getDate1() ) ) {

        // Tracking began before this range, so earlier checked time exists. The manager computes
        // this figure for the period before, and that request may reach further back in the same
        // way.
        FigureParam previousParam = BasicParam.previousPeriod( param );

        Result previousResult = fmgr.getFigure(
            clientId,
            new SimpleFigureId( TYPE, SOURCE, "Job" ),
            previousParam,
            maxAge,
            true
        );

        // Adds the previous period's result into this one to build the accumulated value.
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
    // The initial total is zero for any document.
    return new InitialTotalResult(
        ID,
        docId,
        new Value( 0 )
    );
  }

}
