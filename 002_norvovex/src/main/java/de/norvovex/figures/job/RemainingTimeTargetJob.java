/*
 * Reports a job's remaining time against its target as the target time figure minus the tracked
 * time figure. Both are fetched through the figures manager with the same parameters. The
 * subtraction runs only when the job document has both TargetTime and ActualTime values; otherwise
 * the figure is 0. The difference is not clamped.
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

public class RemainingTimeTargetJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
  public static final FigureSource SOURCE = ProjectileFigureSource.TARGET;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    double diff = 0.0;

    // These document fields only decide whether the subtraction runs; the values subtracted come
    // from the figures manager, not from the fields.
    if ( document.hasValue( "TargetTime" )
        && document.hasValue( "ActualTime" ) ) {

      double targetTime = figuresManager.getFigure( clientId,
          new SimpleFigureId( ProjectileFigureType.TIME,
              ProjectileFigureSource.TARGET, "Job" ), figureParam, maxAge, true )
          .getValue().getValue().doubleValue();

      double actualTime = figuresManager.getFigure( clientId,
          new SimpleFigureId( ProjectileFigureType.TIME,
              ProjectileFigureSource.TRACKED, "Job" ), figureParam, maxAge,
          true ).getValue().getValue().doubleValue();

      // Worked example: a 20 h target with 8 h tracked gives 12; with 25 h tracked it gives -5.
      diff = targetTime - actualTime;

    }

    // The result is stamped with the current time.
    BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
        new Value( diff ), new Date() ) );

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
