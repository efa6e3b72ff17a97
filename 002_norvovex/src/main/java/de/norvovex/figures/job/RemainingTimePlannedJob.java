/*
 * Reports a job's planned remaining time as the planned time figure minus the tracked time figure.
 * Both are fetched through the figures manager with the same client, parameters and maximum age.
 * The difference is not clamped, so jobs that overran their plan give a negative value.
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

public class RemainingTimePlannedJob extends AbstractJobFigure {

  public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
  public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  @Override
  public Result create(final String clientId, final FigureParam figureParam,
      final FiguresManager figuresManager, final FigureAgeDefinition maxAge) {

    figureParam.getDocument();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    double diff = 0.0;

    // Both fetched figures must return a result with a value, since they are read through chained
    // calls without any check.
    double estimatedTime = figuresManager.getFigure( clientId,
        new SimpleFigureId( ProjectileFigureType.TIME,
            ProjectileFigureSource.PLANNED, "Job" ), figureParam, maxAge,
        true ).getValue().getValue().doubleValue();

    double actualTime = figuresManager.getFigure( clientId,
        new SimpleFigureId( ProjectileFigureType.TIME,
            ProjectileFigureSource.TRACKED, "Job" ), figureParam, maxAge, true )
        .getValue().getValue().doubleValue();

    // Worked example: 40 h planned and 46 h tracked give -6.
    diff = estimatedTime - actualTime;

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
