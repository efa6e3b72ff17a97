/*
 * Computes the tracked budgeted minutes of a project from its own document, optionally restricted
 * to a date range. In accumulated mode it adds the result of the previous period, which it fetches
 * back through the figures manager. When the parameter is not flat it also adds the subprojects.
 * In accumulated mode each whole subproject subtree is summed directly by a recursive helper;
 * otherwise each subproject's figure is requested from the manager. Every partial result is merged
 * into one BasicResult that carries this figure's result id.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Calculates the budgeted minutes of a project.
 */
public class BudgetMinTrackedProject extends AbstractProjectFigure
{

  public static final FigureType TYPE = ProjectileFigureType.BUDGET_MIN;
  public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Project" );

  @Override
  public Result create( String clientId, FigureParam param,
      FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    Document document = param.getDocument();
    // One result id, built from this figure and the parameter id, labels the main result and also
    // every subproject part added to it below.
    ResultId resultId = new SimpleResultId( ID, param.getId() );

    DateTime start = null;
    DateTime end = null;

    // For a total request both bounds stay null, so the budget lookup is given an open range;
    // otherwise a missing date leaves only that side open.
    if( !param.isTotal() )
    {
      if( param.getDate1() != null )
        start = new DateTime( param.getDate1() );
      if( param.getDate2() != null )
        end = new DateTime( param.getDate2() );
    }

    // The pmkernel project view of the same document is needed only to reach the subprojects in
    // the deep branch.
    Project project = new ProjectDocument( document );

    // if deep, the result should reflect what is happening inside the
    // subprojects of this project...

    boolean deep = !param.isFlat();

    // The BudgetMin key picks which budget value Turnover reads from this project's own document
    // for the range start..end.
    double budgetAmount = Turnover.getBudgetAmount( document, start, end ,"BudgetMin");

    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( budgetAmount ), new Date() ) );

    if( param.isAccumulated() )
    {

      // accumulated: accumulate some previous result

      Date trackingStart = null;

      // The null check keeps dateTimeValue from being called on an empty planning-begin field;
      // without a begin date no previous period is ever added.
      if( !document.getValue( "ProjectBeginDatePlanning" ).isNull() )
        trackingStart = document.dateTimeValue( "ProjectBeginDatePlanning" )
            .getTime();

      // The previous period is requested only while the planning begin lies strictly before this
      // period's first date. For example, with a begin of 1 January, a March period pulls in
      // February, while a January period adds nothing.
      if( trackingStart != null
          && trackingStart.before( param.getDate1() ) )
      {

        // not at the first period

        FigureParam previousPeriod = BasicParam
            .previousPeriod( param );

        // This asks for this same figure id for the preceding period, so that result can itself
        // carry its own predecessors.
        Result previousResult = figuresManager.getFigure( clientId,
            new SimpleFigureId( TYPE, SOURCE, "Project" ),
            previousPeriod, maxAge, true );

        result.add( previousResult );
      }

    }

    if( deep )
    {
      // add up the figures of all subprojects and itself

      EntityList subprojects = project.getSubprojects();

      for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ )
      {

        Project subproject = (Project) subprojects.get( subIndex );
        Document subDoc = ((ProjectDocument) subproject).getDocument();

        // In accumulated mode the subproject's whole subtree is summed directly for the current
        // range only, bypassing the manager, so no earlier periods of the subprojects are added.
        if( param.isAccumulated() )
        {

          budgetAmount = getDeepBudgetAmount( subproject, start, end );

          // The subproject part reuses the parent's result id before being merged into the parent
          // result.
          BasicResult subResult = new BasicResult( resultId,
              new SimpleDatedValue( new Value( budgetAmount ),
                  new Date() ) );

          result.add( subResult );
        }
        else
        {

          // Otherwise the same figure is requested for the subproject's document through the
          // manager, with the other settings of the parameter carried over by forDocument.
          FigureParam projectParam = param.forDocument( subDoc );

          Result projectResult = figuresManager.getFigure( clientId,
              new SimpleFigureId( TYPE, SOURCE, "Project" ),
              projectParam, maxAge, true );

          result.add( projectResult );
        }
      }

    }

    return result;
  }

  /**
   * Recursively sums the BudgetMin amount of a project and all its descendants. For example,
   * project A with child B, and B with child C, yields amount(A) + amount(B) + amount(C). Both the
   * cast and the document lookup expect each subproject to be a ProjectDocument.
   */
  private static double getDeepBudgetAmount( Project project, DateTime start, DateTime end )
  {
    Document doc = ((ProjectDocument) project).getDocument();
    double amount = Turnover.getBudgetAmount( doc, start, end,"BudgetMin" );
    EntityList subprojects = project.getSubprojects();
    for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ )
    {
      amount += getDeepBudgetAmount( (Project) subprojects.get( subIndex ), start, end );
    }
    return amount;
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
