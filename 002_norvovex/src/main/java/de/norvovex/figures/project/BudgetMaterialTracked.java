/*
 * Supplies the tracked budgeted material figure for a project. It hands the whole calculation to
 * Turnover.getBudgetAmount, passing the caller's client id, parameter, figures manager and age
 * limit together with this class's own id, type and source constants.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Calculates the budgeted material cost of a project.
 */
public class BudgetMaterialTracked extends AbstractProjectFigure
{

  public static final FigureType TYPE = ProjectileFigureType.BUDGET_MATERIAL;
  public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Project" );

  @Override
  public Result create( String clientId, FigureParam param,
      FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    // The ID, TYPE and SOURCE constants tell the shared budget routine which figure it is
    // building; the third-party and travel budget figures make the same call and differ only in
    // these constants.
    return Turnover.getBudgetAmount( clientId, param, figuresManager, maxAge, ID, TYPE, SOURCE );

  }

  @Override
  public FigureId getFigureId()
  {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId,
      Document document )
  {
    // The starting total for any document is zero.
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }

}
