/*
 * Computes an employee's internal costs from the internal cost figures of all their jobs plus the
 * employee's own costs over the same period. create seeds a zero result and requests the
 * COST_INTERNAL figure for each job through FiguresManager, with the parameter rebased onto the
 * job document, adding each result. It then adds EmployeeUtils.findEmployeeCosts for the
 * Date1–Date2 range, with null bounds for totals. The initial total is zero.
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

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Iterator;

/**
 * Costs of an employee, costs of his jobs + other costs.
 */
public class CostInternalTrackedEmployee
    extends AbstractEmployeeFigure
{


  public final static FigureType TYPE = ProjectileFigureType.COST_INTERNAL;

  public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

  public final static FigureId ID =
      new SimpleFigureId( TYPE, SOURCE, "Employee" );



  @Override
  public Result create( String clientId,
                        final FigureParam figureParam,
                        final FiguresManager figuresManager,
                        final FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    ResultId resultId =
        new SimpleResultId( ID, figureParam.getId() );

    // Zero seed that the job results and the employee costs are added onto in turn. With no jobs,
    // only the findEmployeeCosts part is added.
    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ),
                                                         new java.util.Date() ) );

    Employee employee = new EmployeeDocument( document );
    Iterator i = employee.getJobs().iterator();
    while ( i.hasNext() ) {
      Job job = (Job) i.next();
      // forDocument targets the job document while taking the rest from this parameter, so each
      // job figure is asked for the same request as this one.
      FigureParam jobParam =
          figureParam.forDocument( job.getDocument() );
      // Goes through the manager so cached job figures within maxAge can be reused. The ID has the
      // same type and source as this class but "Job" in place of "Employee".
      Result jobResult =
          figuresManager.getFigure( clientId, new SimpleFigureId(
                                                                    ProjectileFigureType.COST_INTERNAL, SOURCE,
                                                                    "Job" ), jobParam, maxAge, true );
      result.add( jobResult );
    }

    DateTime start = null;
    DateTime end = null;
    // For totals both bounds stay null, passing an unbounded range to findEmployeeCosts.
    if ( !figureParam.isTotal() ) {
      if ( figureParam.getDate1() != null ) {
        start = new DateTime( figureParam.getDate1() );
      }
      if ( figureParam.getDate2() != null ) {
        end = new DateTime( figureParam.getDate2() );
      }
    }

    double employeeCosts =
        EmployeeUtils.findEmployeeCosts( document, start,
                                         end, false );

    // Example: two jobs with internal costs of 100 and 250, plus employee costs of 50, are each
    // added onto the zero seed, giving 400 if add sums the values.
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
