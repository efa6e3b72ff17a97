/*
 * Yields an employee's cost center as a figure value. create starts from the CostCenter field of
 * the employee document itself. For a non-total parameter with a Date1, it looks up the suitable
 * employee contract valid on that day and, when the contract has a document, replaces the value
 * with that contract's CostCenter. Totals therefore always report the employee's own field, and
 * the initial total is zero.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.document.EmployeeContractDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Cost center for employee, retrieved from the contract valid at the period
 * start; for totals the employee's own cost center is used.
 */
public class CostCenterFromContract
    extends AbstractEmployeeFigure
{

  public final static FigureType TYPE = ProjectileFigureType.COST_CENTER;

  /**
   * Uses the same COST_CENTER type as CostCenterFromContract2 but a different source, which keeps
   * the two figure IDs distinct.
   */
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
    Application application = document.getApplication();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    // Fallback value. It is kept when the parameter is a total, has no Date1, or finds no contract
    // with a document.
    Value costCenter = document.getValue( "CostCenter" );

    Employee employee = new EmployeeDocument( document );

    DateTime date = application.getLocalTime().today();

    // Only Date1 decides which contract is used; a period end in Date2 has no influence here.
    if ( !figureParam.isTotal() && figureParam.getDate1() != null ) {
      date = new DateTime( figureParam.getDate1() );
      EmployeeContract ec =
          employee.getContract( date.getTime(),
                                Employee.FindContract.ONLY_SUITABLE );
      if ( ec != null ) {
        // The cast assumes getContract returns the document-backed implementation; any other
        // EmployeeContract type would throw ClassCastException.
        EmployeeContractDocument ecd = (EmployeeContractDocument) ec;
        Document contractDoc = ecd.getDocument();
        if ( contractDoc != null ) {
          // Replaces the fallback even when the contract's CostCenter is empty, so a contract
          // without a cost center yields an empty value rather than the employee's own.
          costCenter = contractDoc.getValue( "CostCenter" );
        }
      }
    }

    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value(
            costCenter ), new java.util.Date() ) );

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
