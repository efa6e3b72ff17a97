/*
 * Collects billed invoices that use the credit-memo procedure and have no credit entry received,
 * then shows them in CreditMemoProcedureView. perform builds a dialog with a named chart period,
 * Start and End dates and a project select box. Choosing a period fills in Start and End and
 * redraws the dialog. On any other action the dates are checked, and fetchInvoices calls the
 * public getInvoices once per selected project, or once with no project filter when none are
 * selected. The merged invoice collection and the dialog document are passed to the view.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.InvoiceStatus;

import java.awt.event.ActionEvent;

/**
 * Menu action that runs the credit-memo invoice query; the static getInvoices can also be called
 * without the dialog.
 */
public class CreditMemoProcedureViewStarter extends GeneralAction {
  
  
  /**
  * {@inheritDoc}
  */
  public void perform( Object context ) {
    Document params = new Document( application );
    // End defaults to the current date. Start has no default, so the query is open-ended at the
    // start until the user sets it.
    DateTime endDate = new DateTime();
    
    try {
      // ChartPeriod takes its options from the "ChartPeriods" collection. Confirming one sends
      // ConfirmChartPeriod instead of running the query.
      params.addValue( "ChartPeriod", new Value( "" ), false );
      params.setProperty( "ChartPeriod", "Caption", 
        new Value( application.getCaption( "InvoiceCreation", "Billing time frame" ) ) );
      params.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
      params.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
      
      params.addValue( "Start", new Value( Value.TYPE_DATE ), false );
      params.addValue( "End", new Value( endDate, Value.TYPE_DATE ), false );
      params.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
      // The project choices come from a collection named by this script-class string, shown as a
      // select box of document links.
      params.setProperty(
        "Projects", "Collection", new Value(
        "bshclass:Collection_realtech_TopProjectsCreditMemoProcedure.java" ) );
        params.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
        params.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
    } catch( DuplicateValueException ex ) {}
    String title = application.getCaption( "InvoiceCreation", "Query invoices" );
    String info = application.getCaption( "InvoiceCreation",
    "Please state the time in question and narrow down the choice of projects" );
    SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + title + "</STRONG><BR>" + info, params,
      new ExtendedActionListener() {
        public void actionPerformed( ActionEvent e ) throws Exception {

          View view = (View) e.getSource();
          Document data = view.getDocument();
          
          // A period name such as one from ChartPeriods is turned into a TimePeriod, and its
          // bounds replace Start and End. The dialog is then redrawn and stays open.
          if( e.getActionCommand().equals("ConfirmChartPeriod") ) {
            View parameterView = (View) e.getSource();
            Document parameterData = parameterView.getDocument();
            
            String periodName = parameterData.stringValue("ChartPeriod");
            
            if(periodName != null) {
              TimePeriod period = DateUtils.createPeriod(periodName);
              
              parameterData.setValue( "Start", period.getStart() );
              parameterData.setValue( "End", period.getEnd() );
            }
            
            parameterView.redisplay();
          } else {
          // Every other command, including OK and cancel, reaches this validation. End is
          // required, but Start may stay empty.
          String text = null;
          DateTime start = null;
          if( !data.getValue( "Start" ).isNull() ) start = data.dateValue( "Start" );
          DateTime end = null;
          if( !data.getValue( "End" ).isNull() ) end = data.dateValue( "End" );

          if( end == null ) {
            text = application.getCaption( "InvoiceCreation", "End date must be set" );
            view.showDialog( new ViewDialog((byte)2, text.toString(), null));
          } else if( start != null && end != null && end.compare( start ) < 0 ) {
            text = application.getCaption( "Validity", "Begin and End in wrong order" );
            view.showDialog( new ViewDialog((byte)2, text.toString(), null));
          } else {
            // The same dialog document is passed to the view, so the view sees the dates and
            // projects exactly as they were entered.
            CollectionDocument invoices = fetchInvoices( application, data );
            application.show( new CreditMemoProcedureView( application, data, invoices ) );
          }
          }
        }
      } );
      application.show( dialog );
  }
  
  /**
   * Start may be null here, and it is passed to the interval query as null. End is read without a
   * check because perform already required it.
   */
  private CollectionDocument fetchInvoices(Application application, Document data) {
    CollectionDocument invoices = new CollectionDocument( application );
    DateTime start = null;
    if( !data.getValue( "Start" ).isNull() ) start = data.dateValue( "Start" );
    DateTime end = data.dateValue( "End" );
    CollectionDocument projects = new CollectionDocument( application );
    ValueList projectsList = data.collectionValue( "Projects" );
    // One date condition on the invoices' DateBegin and DateEnd fields is built once and shared by
    // every per-project query.
    QueryExpression dateExp =
    QueryUtils.getIntervalQuery( start, end, "DateBegin", "DateEnd" );
    // A non-empty selection loads each linked project. An empty selection runs a single query over
    // invoices from all projects.
    if( projectsList.size() > 0 ) {
      for( int p = 0; p < projectsList.size(); p++ ) {
        DocumentLink link = projectsList.get( p ).documentLinkValue();
        // Access control is turned off on the link before loading, so the user's read rights do
        // not block the project lookup.
        link.setAccessControl( false );
        try {
          Document project = application.getDocument( link );
          // A link that resolves to null, or whose lookup throws, just drops that project. A
          // DatastoreException is logged, while an AccessException is ignored without a log entry.
          if( project != null ) projects.addDocument( project );
        } catch( DatastoreException ex ) {
          application.log( ex );
        } catch( AccessException ex ) {}
      }
    } else {
      invoices.add( getInvoices( null, dateExp, application ), false );
    }
    // One query per loaded project, each appended to invoices. If every selected project failed to
    // load, the result is empty rather than falling back to all projects.
    for( int p = 0; p < projects.getDocumentCount(); p++ ) {
      Document project = projects.getDocument( p );
      invoices.add( getInvoices( project, dateExp, application ), false );
    }
    return invoices;
  }
  
  /**
   * Builds an InvoiceHeader query with access control off. It requires status BILLED,
   * CreditMemoProcedure true and CreditEntryReceived not true.
   */
  public static CollectionDocument getInvoices( Document project,
  QueryExpression dateExp, Application application ) {
    Query query = new Query();
    query.setDocumentType( "InvoiceHeader" );
    query.setAccessControl( false );
    // A null project leaves out the project condition, so invoices from all projects match.
    if( project != null )
      query.add( Query.exp( "Project", "=",
      new Value( project.createDocumentLink() ) ) );
      query.add( Query.exp( "InvoiceStatus", "=",
      new Value( InvoiceStatus.BILLED.toString() ) ) );
      query.add( Query.exp( "CreditMemoProcedure", "=",
      new Value( true ) ) );
      query.add( Query.exp( "CreditEntryReceived", "!=",
      new Value( true ) ) );
      // A null dateExp leaves the query without any date restriction.
      if( dateExp != null ) query.add( dateExp );
      return application.performQuery( query );
  }
  
  
}
