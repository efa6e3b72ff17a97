/*
 * Computes the tracked budget value of a project. When the parameter asks for a total, it is a
 * plain sum of the Budget field over the project and its subprojects. When a date range is given,
 * the range is first clamped to the project's planned dates. Each project's budget is then
 * weighted by how much of its planned span overlaps that range, and the sum is split evenly over
 * the time intervals the range divides into. Accumulated ranged requests also add the previous
 * period's figure, fetched back through the figures manager.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.project.CapacityChart;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

public class BudgetValueTracked extends AbstractProjectFigure
{

  public static final FigureType TYPE = ProjectileFigureType.BUDGET_VALUE;
  public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    Document project = figureParam.getDocument();
    Application application = project.getApplication();
    // This zero result is only a placeholder; both branches below replace it.
    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( 0 ), new Date() ) );
    Project projectUtil = new Project( project );

    boolean deep = !figureParam.isFlat();

    double amount = 0;
    // These defaults of 1 make the later division by periodsSize a no-op when no interval is
    // supplied.
    int periodConstant = 1;
    int periodFactor = 1;
    int periodsSize = 1;
    DateTime start = null;
    DateTime end = null;

    if( !figureParam.isTotal() )
    {
      TimeInterval period = figureParam.getInterval();

      if( null != period )
      {
        // The interval's text is turned into the constant and factor that createPeriodIntervals
        // needs to cut the range into periods.
        periodConstant = CapacityChart
            .periodString2Constant( period.toString() );

        periodFactor = CapacityChart
            .periodString2Factor( period.toString() );

      }

      if( figureParam.getDate1() != null )
        start = new DateTime( figureParam.getDate1() );
      if( figureParam.getDate2() != null )
        end = new DateTime( figureParam.getDate2() );

      // The start is raised to the planned begin when it is missing or earlier, and the end below
      // is lowered to the planned end when it is missing or later. For example, a request for
      // Jan–Dec on a project planned for Mar–Jun is treated as Mar–Jun.
      if( start == null || start.compare(
          project.dateTimeValue( "ProjectBeginDatePlanning" ) ) == -1 )
      {
        start = new DateTime(
            project.dateTimeValue( "ProjectBeginDatePlanning" ) );
      }
      if( end == null || end.compare(
          project.dateTimeValue( "ProjectEndDatePlanning" ) ) == 1 )
      {
        end = new DateTime(
            project.dateTimeValue( "ProjectEndDatePlanning" ) );
      }

      if( null != period )
      {
        Vector<TimePeriod> periods = ProjectileImpl
            .createPeriodIntervals( start, end, periodConstant, periodFactor );

        // The number of intervals in the clamped range becomes the divisor for the summed amount.
        periodsSize = periods.size();
      }

      // This empty collection is replaced at once by the subproject collection picked below.
      CollectionDocument projects = new CollectionDocument( application );

      // The first argument to getSubprojects is true only for a deep request; the parameter is
      // flat otherwise.
      if( deep )
      {
        projects = projectUtil.getSubprojects( true, false );
      }
      else
      {
        projects = projectUtil.getSubprojects( false, false );
      }
      // The project itself is added to the collection so that its own budget counts alongside the
      // subprojects.
      projects.addDocument( project );

      for( Document projectForCalc : projects )
      {
        DateTime projectBegin = projectForCalc
            .dateValue( "ProjectBeginDatePlanning" );

        DateTime projectEnd = projectForCalc
            .dateValue( "ProjectEndDatePlanning" );

        // The weighting is the overlap that Turnover computes between the clamped range and this
        // project's planned span; it is applied to the project's budget.
        double weighting = Turnover
            .calculateOverlapPart( start, end, projectBegin, projectEnd );

        amount += this.calculateBudget( projectForCalc, weighting );
      }

      // The weighted sum is spread evenly over the intervals. For example, 1200 over a range that
      // splits into 12 monthly intervals gives 100.
      amount = amount / periodsSize;

      result = new BasicResult( resultId,
          new SimpleDatedValue( new Value( amount ), new Date() ) );

      if( figureParam.isAccumulated() )
      {
        // The previous period is added only while the planned begin lies strictly before the
        // requested first date, so a period starting at or before the begin ends the chain.
        Date projectStart = project
            .dateValue( "ProjectBeginDatePlanning" ).getTime();

        if( projectStart != null
            && projectStart.before( figureParam.getDate1() ) )
        {

          // not at the first period

          FigureParam previousPeriod = BasicParam
              .previousPeriod( figureParam );

          // The same figure id is requested for the preceding period and merged into this result.
          Result previousResult = figuresManager.getFigure( clientId, ID,
              previousPeriod, maxAge, true );

          result.add( previousResult );
        }
      }
    }
    else
    {
      // A total request uses the raw Budget values, with no date clamping, no weighting and no
      // division by periods.
      CollectionDocument projects = new CollectionDocument( application );

      if( deep )
      {
        projects = projectUtil.getSubprojects( true, false );
      }
      else
      {
        projects = projectUtil.getSubprojects( false, false );
      }
      projects.addDocument( project );

      for( Document projectForCalc : projects )
      {
        amount += projectForCalc.doubleValue( "Budget" );
      }

      result = new BasicResult( resultId,
          new SimpleDatedValue( new Value( amount ), new Date() ) );
    }
    return result;
  }

  /**
   * Returns the project's budget scaled by the given weighting.
   */
  private double calculateBudget( Document projectForCalc,
      double weighting )
  {
    double budget = projectForCalc.doubleValue( "Budget" );

    // A zero budget returns zero without touching the weighting.
    if( budget != 0 )
    {
      return budget * weighting;
    }

    return 0;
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
