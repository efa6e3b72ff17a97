package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.detailBudget.DetailBudgetConfig;
import de.norvovex.modules.detailBudget.DetailBudgetModule;

import java.awt.event.ActionEvent;

/**
 * A specialized ActionListener class for detail budgets.
 *
 */
public class ActionListener_DetailBudget extends DefaultActionListener {

  /**
   * Hook called after the detail budget has been created.
   */
  public void afterCreate( ActionEvent actionEvent, Document document ) throws Exception {
  }


  /**
   * Hook called after the detail budget has been updated.
   */
  public void afterUpdate( ActionEvent actionEvent, Document document ) {
  }


  /**
   * Validates the document: either project or portfolio has to be set, and
   * the time span must not overlap with another detail budget.
   *
   * @param actionEvent
   *     carries information about the ongoing web client action
   * @param document
   *     document for which the validity check shall be performed
   * @return
   *     true, if document is valid, false, if the document is invalid.
   */
  @Override
  public boolean validityChecking( ActionEvent actionEvent, Document document ) {
    Application application = document.getApplication();

    DocumentValidator validator =
        new DocumentValidator();
    DocumentValidity dv = validator.validate( document );

    acceptChange( actionEvent, document );
    // Merges the validator's result with whatever validity the document already carries; dv stays
    // null only when both are null.
    if ( dv == null )
      dv = document.getValidity();
    else
      dv.add( document.getValidity() );

    // exactly one of the 2 fields has to be set
    boolean projectIsEmpty = document.getValue( "Project" ).isNull();
    boolean portfolioIsEmpty = document.getValue( "Portfolio" ).isNull();


    // Rejects both "neither set" and "both set", so exactly one of Project and Portfolio must hold
    // a value.
    if ( (projectIsEmpty && portfolioIsEmpty)
         ||
         (!projectIsEmpty && !portfolioIsEmpty) ) {
      // try to localize message
      String message =
          application.getCaption( "Validity",
                                  "Either project or portfolio have to be set" );
      if ( dv == null ) {
        // Severity 2 is used here, while the overlap check can use 1 when overlap warnings are
        // configured; only a validity of 0 lets this method return true.
        dv = new DocumentValidity( document, (byte) 2,
                                   null );
      } else {
        dv.add( document.getValidity() );
      }
      dv.invalidateField( "Project",
                          (byte) 2, message );

    }

    // Runs even if the Project/Portfolio check has already failed, so both messages can appear at
    // once.
    Document overlappingDoc = foundOverlappingBudgets( document );
    if ( overlappingDoc != null ) {
      if ( dv == null ) {
        dv = new DocumentValidity( document, (byte) 1,
                                   null );
      } else {
        dv.add( document.getValidity() );
      }

      // The module is fetched on every overlap hit and cast without a check, so a "DetailBudget"
      // module of another type throws ClassCastException here.
      DetailBudgetModule module = (DetailBudgetModule) Server.getServer( ).getModule( "DetailBudget" );
      DetailBudgetConfig config = (DetailBudgetConfig) module.getConfig();
      // When the warning flag is set, the overlap is reported with severity 1 instead of 2; the
      // message and field are the same in both branches.
      if ( config.getShowWarningOnOverlap() ) {
        dv.invalidateField( "DateBegin",
                            (byte) 1,
                            new LocalizedString( "Error",
                                                 "The time span of this detailed budget overlaps with another document previously created: '$0'",
                                                 overlappingDoc.getDisplayName( ) ) );
      } else {
        dv.invalidateField( "DateBegin",
                            (byte) 2,
                            new LocalizedString( "Error",
                                                 "The time span of this detailed budget overlaps with another document previously created: '$0'",
                                                 overlappingDoc.getDisplayName( ) ) );
      }


    }

    if ( dv != null ) {
      document.setValidity( dv );
      // Any nonzero validity, warning or error, makes this method return false, though the
      // validity object is stored on the document either way.
      if ( dv.getValidity() == 0 )
        return true;
      else
        return false;
    } else
      return true;

  }


  /**
   * Checks changes of the document; currently no additional rules are applied.
   *
   * @param actionEvent
   *     carries information about the ongoing web client action
   * @param document
   *     document for which the acceptChange action shall be performed
   * @return
   *     true, if document is valid, false, if the document is invalid.
   */
  public boolean acceptChange( ActionEvent actionEvent, Document document ) {
    // dv is never assigned, so this method has no effect and always returns true.
    DocumentValidity dv = null;

    if ( dv != null ) {
      document.setValidity( dv );
      return false;
    } else
      return true;
  }




  /**
   * Looks for another detail budget document whose time span overlaps with
   * the current document.
   *
   * @param document
   *     document for which it will checked
   * @return
   *     a document causing the overlap, or null if there is none
   */
  private Document foundOverlappingBudgets( Document document ) {
    Application app = document.getApplication();

    // Either date may stay null when its field is empty; the range conditions below are then built
    // with a null-valued Value.
    DateTime beginDate = null;
    DateTime endDate = null;
    if ( !document.getValue( "DateBegin" ).isNull() )
      beginDate = document.dateValue( "DateBegin" );
    if ( !document.getValue( "DateEnd" ).isNull() )
      endDate = document.dateValue( "DateEnd" );


    Query query = new Query();
    // Access control is switched off so that budgets the current user cannot see still count as
    // overlaps.
    query.setAccessControl( false );
    query.setDocumentType( "DetailBudget" );

    // Operator 1 on Id leaves the document itself out of the result, so re-saving a budget does
    // not make it overlap with itself.
    query.addQueryExpression(
        new QueryExpression( "Id",
                             (byte) 1,
                             document.getValue( "Id" )
        )
    );

    // Project takes priority; Portfolio narrows the query only when no project is set. If neither
    // is set, budgets of every project and portfolio are compared.
    if ( !document.getValue( "Project" ).isNull() )
      query.addQueryExpression(
          new QueryExpression( "Project",
                               (byte) 0,
                               document.getValue( "Project" )
          )
      );
    else if ( !document.getValue( "Portfolio" ).isNull() )
      query.addQueryExpression(
          new QueryExpression( "Portfolio",
                               (byte) 0,
                               document.getValue( "Portfolio" )
          )
      );

    QueryExpression conditured[] = new QueryExpression[2];
    QueryExpression conditured1[] = new QueryExpression[2];
    QueryExpression conditured2[] = new QueryExpression[2];
    QueryExpression conditureCompound[] = new QueryExpression[3];

    conditured1[0] = new QueryExpression( "DateEnd",
                                          (byte) 5,
                                          new Value( beginDate ) );
    conditured1[1] = new QueryExpression( "DateBegin",
                                          (byte) 3,
                                          new Value( beginDate ) );
    // Each inner compound passes true, and the outer one passes false; the three conditions
    // together cover the stored range containing this begin, containing this end, or lying inside
    // this range.
    conditureCompound[0] =
        new QueryExpression( true, conditured1 );

    conditured2[0] = new QueryExpression( "DateEnd",
                                          (byte) 5,
                                          new Value( endDate ) );
    conditured2[1] = new QueryExpression( "DateBegin",
                                          (byte) 3,
                                          new Value( endDate ) );
    conditureCompound[1] =
        new QueryExpression( true, conditured2 );


    conditured[0] = new QueryExpression( "DateEnd",
                                         (byte) 3,
                                         new Value( endDate ) );
    conditured[1] = new QueryExpression( "DateBegin",
                                         (byte) 5,
                                         new Value( beginDate ) );
    // This third condition catches a stored budget that lies entirely within the new time span,
    // which the first two conditions miss.
    conditureCompound[2] = new QueryExpression( true, conditured );

    query.addQueryExpression(
        new QueryExpression( false, conditureCompound ) );

    // Each listed dimension field that holds a value must match exactly, so budgets that differ in
    // any filled dimension do not count as overlapping. Dimension fields left empty here are not
    // used as filters.
    for ( int numField = 0; numField < document.size(); numField++ ) {
      String nameField =
          document.getName( numField );
      if ( (nameField.equals( "Employee" ) ||
            nameField.equals( "UnitEmployee" ) ||
            nameField.equals( "UnitProject" ) ||
            nameField.equals( "OccupationJob" ) ||
            nameField.equals( "OccupationTT" ) ||
            nameField.equals( "CostUnit" ) ||
            nameField.equals( "CostCenterProject" ) ||
            nameField.equals( "CostCenterEmployee" ) ||
            nameField.equals( "Cost" ) ) &&
           !document.getValue( nameField ).isNull() ) {
        Value value =
            document.getValue( nameField );
        query.add(
            Query.exp( nameField, "=", value ) );
      }
    }


    CollectionDocument cd = app.performQuery( query );

    // Only the first match is returned; which overlapping document is named depends on the query's
    // result order.
    if ( cd.getDocumentCount() > 0 )
      return cd.getDocument( 0 );
    else
      return null;
  }

}
