/*
 * Computes a job's remaining cost from the employee's estimate. The remaining-time figure of
 * RemainingTimeEmployeeEstimatedJob is requested through the figures manager with the same client,
 * parameters and maximum age. It is multiplied by the job's hourly salary, taken at the period's
 * first date or, without one, at the current local time. A datastore failure while reading the
 * salary is logged and the rate stays 0, so the figure becomes 0 instead of failing.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class RemainingCostEmployeeEstimatedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_COST;
  public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    Document job = figureParam.getDocument();
    Application application = job.getApplication();
    ComputationCache recalculateCache = ComputationCache.getInstance( application );

    // Unlike the calculated cost figure, the rate is taken at the period's start, not its end.
    DateTime date;
    if ( figureParam.getDate1() != null ) {

      date = new DateTime( figureParam.getDate1() );

    } else {

      date = application.getLocalTime().now();

    }

    Result remainingTimeResult = figuresManager.getFigure( clientId, RemainingTimeEmployeeEstimatedJob.ID, figureParam, maxAge, true );
    // The fetched result must carry a value, since it is read through chained calls without a
    // check.
    double remainingTime = remainingTimeResult.getValue().getValue().doubleValue();

    // The 0 default covers both a salary that comes back null and a datastore error.
    double hourlyPriceInternal = 0.0;
    try {

      Value hpi = JobPricing.getHourlySalary( application, job, date, recalculateCache, true );
      if ( hpi != null ) {
        hourlyPriceInternal = hpi.doubleValue();
      }

    } catch ( DatastoreException e ) {

      application.log( e );

    }

    // Worked example: 12.5 h remaining at a salary of 40 gives 500.
    BasicResult res = new BasicResult( resultId,
        new SimpleDatedValue( new Value( remainingTime * hourlyPriceInternal ), new Date() ) );

    return res;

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
