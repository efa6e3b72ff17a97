/*
 * Computes an employee's absence for the parameter's period as one numeric figure, and can add the
 * same figure for the period before it. create reads the employee document and the optional
 * Date1/Date2 bounds, asks the project-level Employee helper for working times in that range, and
 * wraps the number with the current timestamp. For accumulated parameters it then fetches the
 * previous period's figure through FiguresManager under the same ID and adds it to the result.
 * Totals start from an initial value of zero.
 */
package de.norvovex.figures.employee;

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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Determines the absence of an employee in a given period.
 */
public class AbsenceTrackedEmployee
    extends AbstractEmployeeFigure
{


  public final static FigureType TYPE = ProjectileFigureType.ABSENCE;

  public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );






  @Override
  public Result create( String clientId,
                        final FigureParam figureParam,
                        final FiguresManager figuresManager,
                        final FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    Application application = document.getApplication();

    // The result ID pairs this figure's ID with the parameter's own ID, so each parameter gets its
    // own result.
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    Employee employeeUtil = new Employee( document );
    // A missing Date1 or Date2 stays null and is passed on as an open bound.
    DateTime begin = null;
    if ( figureParam.getDate1() != null ) {
      begin = new DateTime( figureParam.getDate1() );
    }
    DateTime end = null;
    if ( figureParam.getDate2() != null ) {
      end = new DateTime( figureParam.getDate2() );
    }
    double absence = employeeUtil.findWorkingTimes( begin, end, false, true,
                         application );

    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value(absence), new java.util.Date() ) );

    // Accumulated?
    try {
      // An exception thrown anywhere in this block is caught below, so the result then holds only
      // this period's absence. For example, a null Date1 makes before throw NullPointerException.
      if ( figureParam.isAccumulated() ) {

        // Fixed cutoff: accumulation only reaches back while Date1 lies after 1 Jan 2000, which
        // ends the chain of previous-period lookups.
        DateTime temp = new DateTime( "01.01.2000 00:00:00", true );
        java.util.Date first = temp.getTime();
        if ( first != null && first.before( figureParam.getDate1() ) ) {
          FigureParam previousPeriod =
              BasicParam.previousPeriod( figureParam );

          // Going through the manager rather than calling create directly lets it serve a cached
          // result within maxAge. If the previous-period parameter is itself accumulated, the
          // lookup repeats one period further back until the cutoff.
          Result previousResult =
              figuresManager.getFigure( clientId, new SimpleFigureId( TYPE,
                                           SOURCE, "Employee" ), previousPeriod, maxAge, true );
          result.add( previousResult );
        }

      }

    } catch ( Exception ex ) {
    }

    return result;

  }



  @Override
  public FigureId getFigureId()
  {

    return ID;

  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }

}
