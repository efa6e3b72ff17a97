/*
 * Computes an employee's tracked costs as the employee-level work cost figure plus the employee's
 * own costs. Unlike the internal-cost variant it does not walk the jobs. Instead it asks
 * FiguresManager once for the WORK_COST figure of the same employee with the unchanged parameter
 * and adds that to a zero-seeded result. It then adds EmployeeUtils.findEmployeeCosts over
 * Date1–Date2, with null bounds for totals. The initial total is zero.
 */
package de.norvovex.figures.employee;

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

import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Costs of an employee, costs of his works + other costs.
 */
public class CostTrackedEmployee
    extends AbstractEmployeeFigure
{


  public final static FigureType TYPE = ProjectileFigureType.COST;

  public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Employee" );



  @Override
  public Result create( String clientId,
                        final FigureParam figureParam,
                        final FiguresManager figuresManager,
                        final FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    ResultId resultId =
        new SimpleResultId( ID, figureParam.getId() );

    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ),
                                                         new java.util.Date() ) );

    // The WORK_COST figure is requested with this parameter as is, so it covers exactly the same
    // employee and period. The manager may serve it from cache within maxAge.
    Result jobsResult =
        figuresManager.getFigure( clientId, new SimpleFigureId(
                                                                  ProjectileFigureType.WORK_COST, SOURCE,
                                                                  "Employee" ), figureParam, maxAge, true );
    result.add( jobsResult );

    DateTime start = null;
    DateTime end = null;
    // Totals leave both bounds null, so findEmployeeCosts sees an unbounded range.
    if ( !figureParam.isTotal() ) {
      if ( figureParam.getDate1() != null ) {
        start = new DateTime( figureParam.getDate1() );
      }
      if ( figureParam.getDate2() != null ) {
        end = new DateTime( figureParam.getDate2() );
      }
    }

    // The same false flag is passed in CostInternalTrackedEmployee, so both figures add the
    // employee's own costs the same way.
    double employeeCosts =
        EmployeeUtils.findEmployeeCosts( document, start,
                                         end, false );

    result.add( new BasicResult( resultId, new SimpleDatedValue( new Value(
        employeeCosts ), new java.util.Date() ) ) );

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
