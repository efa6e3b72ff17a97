/*
 * Computes a project's remaining target turnover as a single difference: the project's target
 * turnover minus its tracked turnover. Both values are project-level figures requested from the
 * FiguresManager with the request parameter unchanged. The difference is added to a result that
 * starts at zero. Unlike Turnover2Target2Project, it does not visit jobs or subprojects here.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class Turnover2TargetProject extends AbstractProjectFigure {

  /**
   * The type matches Turnover2Target2Project, while the source differs, so the two compute the
   * same kind of value by different routes.
   */
  public static final FigureType TYPE = ProjectileFigureType.TURNOVER2;
  public static final FigureSource SOURCE = ProjectileFigureSource.TARGET;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    var document = figureParam.getDocument();
    var resultId = new SimpleResultId( ID, figureParam.getId() );
    var result = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( 0.0 ), new Date() )
    );

    boolean deep = !figureParam.isFlat();
    new ProjectDocument( document );
    double diff = 0.0;

    // target turnover minus tracked turnover

    double turnoverTarget = figuresManager
            .getFigure(
                    clientId,
                    new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TARGET, "Project" ),
                    figureParam,
                    maxAge,
                    true
            )
            .getValue().getValue().doubleValue();

    double turnoverTracked = figuresManager
            .getFigure(
                    clientId,
                    new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED2, "Project" ),
                    figureParam,
                    maxAge,
                    true
            )
            .getValue().getValue().doubleValue();

    // Example: target 3,000 and tracked 3,400 give -400, meaning the target was exceeded.
    diff = turnoverTarget - turnoverTracked;

    // The difference is added as a separate result under this figure's result id, on top of the
    // zero starting value.
    var diffResult = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( diff ), new Date() )
    );

    result.add( diffResult );

    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId documentId, Document document) {
    return new InitialTotalResult(ID, documentId, new Value(0));
  }

}
