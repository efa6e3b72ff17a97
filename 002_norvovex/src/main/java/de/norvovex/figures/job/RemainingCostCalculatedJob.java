/*
 * Computes a job's remaining cost as its target time minus the time tracked up to the figure's end
 * date, multiplied by the job's external price at that date. A non-total figure with a second date
 * uses that date as the bound for the tracked time and as the pricing date. A total figure, or one
 * without a second date, leaves both unbounded. When the figure is accumulated and the job's
 * planning began before the period's first date, this same figure for the previous period is
 * fetched through the figures manager and added to the result. Any exception is logged and yields
 * an error result instead of propagating.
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class RemainingCostCalculatedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_COST;
  public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
  /**
   * The previous-period lookup builds its figure id from the same type, source and "Job" text, so
   * these parts must stay in step for accumulation to request this figure.
   */
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    Document document = figureParam.getDocument();
    Application application = document.getApplication();

    ComputationCache recalculateCache = ComputationCache.getInstance( application );

    try {

      // Stays null for total figures, so tracked time is counted without an end and the external
      // price is asked for without a date.
      DateTime end = null;
      if ( !figureParam.isTotal() && figureParam.getDate2() != null ) {

        end = new DateTime( figureParam.getDate2() );

      }

      Projectile projectile = application.getComponentOfType( Projectile.class );

      Job job = new JobDocument( document );

      double targetTime = job.getTargetTime();

      Date date = null;

      if ( end != null ) {

        date = end.getTime();

      }

      double trackedTime = job
          .findTrackedTime( null, date, TimeTrackingCache.NO_CACHE );

      // Nothing clamps this, so overrun jobs give a negative cost: a target of 10 h, 12 h tracked
      // and a price of 80 give -2 × 80 = -160.
      double restTime = targetTime - trackedTime;

      double price = ExternalJobPricing.getExternalPrice( job.getDocument(),
          projectile.getSettings(), end, recalculateCache, true );

      double restCost = restTime * price;

      // The result is stamped with the current time, not with the period's dates.
      BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
          new Value( restCost ), new Date() ) );

      if ( figureParam.isAccumulated() ) {

        // add previous period
        // first make sure the document is created in previous period
        Date planningStart = job.getBeginDatePlanning();

        // A job without a planning start never adds a previous period, and neither does one whose
        // planning starts on or after the period's first date.
        if ( planningStart != null
            && planningStart.before( figureParam.getDate1() ) ) {

          FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

          Result previousResult = figuresManager.getFigure( clientId,
              new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod,
              maxAge, true );
          result.add( previousResult );

        }

      }

      return result;

    } catch ( Exception ex ) {

      application.log( ex );

      // The error result carries no value, so callers must check the result type before reading
      // it.
      return new BasicResult( resultId, null, ResultType.Error );

    }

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
