/*
 * Reports a job document's ActualTime value as its full time figure. The dates and the total and
 * accumulated flags of the request are all ignored.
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

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeFullJob extends AbstractJobFigure {

  public final static FigureType TYPE = ProjectileFigureType.TIME;
  public final static FigureSource SOURCE = ProjectileFigureSource.FULL;
  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  public TimeFullJob() {
    super();
  }

  /**
   * This is easy: We return the ActualTime value of the job.
   *
   * The requested period is ignored, so this figure is always the
   * sum of all time.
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

    // The value comes straight from the job document and no time-tracking records are queried.
    double time = doc.doubleValue( "ActualTime" );

    // Dated with the current time. Every request, ranged or not, gets this same whole-job value,
    // and no previous period is ever added.
    BasicResult result = new BasicResult(
        id,
        new SimpleDatedValue(
            new Value( time ),
            new Date()
        )
    );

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
