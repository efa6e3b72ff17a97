/*
 * Lists every cost center an employee held, taken from the employee contracts, as one
 * comma-separated text value. For totals it takes the suitable contract valid today. Otherwise it
 * queries the employee's contracts that overlap the Date1–Date2 range or began by Date2 and are
 * still open-ended; if none match, it falls back to the most recently begun open-ended contract.
 * Localized cost center names are deduplicated in a set before joining, and contracts without a
 * cost center contribute nothing.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.document.EmployeeContractDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Cost centers for employee, retrieved from contracts.
 * If figureParam is total, then the cost center of the contract at "now"
 * is returned.
 * Otherwise cost centers are collected from all contracts in the figureParam date range,
 * where more than 1 cost center may be returned, if employee belonged to more than 1 cost center.
 * If no contract lies in the date range, the latest open-ended contract begun
 * before the range end is used.
 */
public class CostCenterFromContract2
  extends AbstractEmployeeFigure
{

  public final static FigureType TYPE = ProjectileFigureType.COST_CENTER;

  /**
   * The DISTRIBUTED source keeps this figure's ID distinct from CostCenterFromContract, which uses
   * the same type with TRACKED.
   */
  public final static FigureSource SOURCE = ProjectileFigureSource.DISTRIBUTED;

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

    boolean isTotal = figureParam.isTotal();
    DateTime start = null;
    DateTime end = null;
    // For totals both bounds stay null; the total branch below never reads them.
    if ( !isTotal ) {
      if ( figureParam.getDate1() != null ) {
        start = new DateTime( figureParam.getDate1() );
      }
      if ( figureParam.getDate2() != null ) {
        end = new DateTime( figureParam.getDate2() );
      }
    }

    // A set, so a cost center shared by several contracts appears once. Its iteration order, and
    // so the order in the output text, is unspecified.
    Set<String> costCenters = new HashSet<String>();
    String costCenterField = "CostCenter";

    if ( isTotal ) {
      Employee employee = new EmployeeDocument( document );
      DateTime date = application.getLocalTime().today();
      EmployeeContract ec =
        employee.getContract( date.getTime(),
                              Employee.FindContract.ONLY_SUITABLE );
      if ( ec != null ) {
        EmployeeContractDocument ecd = (EmployeeContractDocument) ec;
        Document contractDoc = ecd.getDocument();
        // The raw value is checked for null, but the localized form is what gets collected, so the
        // output holds display text.
        if ( ( contractDoc != null ) && ( ! contractDoc.getValue( costCenterField ).isNull() ) ) {
          costCenters.add( contractDoc.getLocalizedValue( costCenterField ) );
        }
      }
    } else {
      Query query = Query.create( false, "EmployeeContract" );
      query.add( Query.exp( "Employee", "=", new Value( document ) ) );
      // Matches contracts whose begin–end interval meets the requested range, as built by
      // QueryUtils from the two bounds.
      QueryExpression exp = QueryUtils.getIntervalQuery( start, end, "ContractBegin", "ContractEnd" );
      // When getIntervalQuery gives null, no date filter is added and every contract of the
      // employee matches.
      if ( exp != null ) {
        // Adds open-ended contracts (empty ContractEnd) that began on or before the range end. It
        // is OR-ed with the interval condition, so a contract meeting either one qualifies.
        QueryExpression exp2 = Query.and( Query.exp( "ContractBegin", "<=", new Value( end ) ),
                                          Query.exp( "ContractEnd", "=", new Value( Value.TYPE_DATE ) ) );
        exp = Query.or( exp, exp2 );
        query.add( exp );
      }

      CollectionDocument contracts = application.perform( query );
      // Fallback when nothing matched. Sorting by ContractBegin descending with a result size of
      // one picks the latest open-ended contract begun by the range end.
      if ( contracts.getDocumentCount() == 0 ) {
        query = Query.create( false, "EmployeeContract" );
        query.add( Query.exp( "Employee", "=", new Value( document ) ) );
        query.add( Query.exp( "ContractBegin", "<=", new Value( end ) ) );
        query.add( Query.exp( "ContractEnd", "=", new Value( Value.TYPE_DATE ) ) );
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
        query.sort("ContractBegin", false);
        contracts = application.perform( query );
      }

      // The loop covers whichever query ran last; with an empty result the set stays empty.
      for ( Document contract : contracts ) {
        if ( ! contract.getValue( costCenterField ).isNull() ) {
          costCenters.add( contract.getLocalizedValue( costCenterField ) );
        }
      }
    }

    // Example: contracts with cost centers A, A and B give the set {A, B} and the text "A, B" or
    // "B, A".
    StringList costCentersList = new StringList( ", " );
    for ( String costCenter : costCenters ) {
      costCentersList.add( costCenter );
    }

    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value(
            costCentersList.toString() ), new java.util.Date() ) );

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
