/*
 * Opens a dialog that asks for a billing time frame and a set of projects, then queries the
 * invoice positions for that choice and shows them in a report. perform builds the dialog's
 * parameter document and an anonymous listener. The listener either turns a chosen named period
 * into Start and End and redisplays the dialog, or passes the same document to
 * fetchInvoicePositions and hands the result to a ReportMaker. PROJECT_QUERY names one stored
 * query used in two places: it fills the project select box, and it supplies the projects to
 * filter on when none is selected.
 */
package de.norvovex.util.sapexport;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

public class ExportedInvoicesViewStarter extends GeneralAction {

	private String PROJECT_QUERY = "TopProjectsExportedToSap";

	public void perform( Object source ) {

		
		Document data = new DocumentImpl( application );
		
		// End defaults to the current moment while Start is left as an empty date, so confirming
		// without changes asks for everything up to now.
		DateTime end = new DateTime();
		
		try {
			data.addValue( "ChartPeriod", new Value( "" ), false );
			data.setProperty( "ChartPeriod", "Caption", new Value( application.getCaption( "InvoiceCreation", "Billing time frame" ) ) );
			data.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
			// The command after "actionEvent:" is the string the listener below compares against,
			// so both must change together.
			data.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
	
			data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
			data.addValue( "End", new Value( end, Value.TYPE_DATE ), false );
	
			// An empty list means no project was chosen, and fetchInvoicePositions then falls back
			// to the stored query.
			data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
			data.setProperty( "Projects", "Query", new Value( PROJECT_QUERY ) );
			data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
			
		} catch ( DuplicateValueException ex ) {
			//never happens
		}
		
		String header = application.getCaption( "InvoiceCreation", "Query invoices" );
		String caption = application.getCaption( "InvoiceCreation", "Please state the time in question and narrow down the choice of projects" );
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR>" + caption, data, new ExtendedActionListener() {
			public void actionPerformed( ActionEvent e ) throws Exception {
				View view = (View)e.getSource();
				Document data = view.getDocument();
				// Choosing a period only fills in the date fields and leaves the dialog open;
				// every other command runs the query and opens the report.
				if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
					View parameterView = (View)e.getSource();
					Document parameterData = parameterView.getDocument();
					String periodName = parameterData.stringValue( "ChartPeriod" );
					// A null period name leaves the current Start and End untouched, but the view
					// is still redisplayed.
					if ( periodName != null ) {
						TimePeriod period = DateUtils.createPeriod( periodName );
						parameterData.setValue( "Start", period.getStart() );
						parameterData.setValue( "End", period.getEnd() );
					}
					parameterView.redisplay();
				} else {
					CollectionDocument invoicePositions = fetchInvoicePositions( application, data );
					application.show( new ReportMaker(  invoicePositions ) );
				}
				
			}
		} );
		application.show( dialog );
		
	}

	/**
	 * Builds one InvoicePosition query in the IM3 datastore from optional inclusive date bounds
	 * plus a project-number filter, and returns what it finds. An empty date field drops that
	 * bound, so with both empty only the project filter applies.
	 */
	private CollectionDocument fetchInvoicePositions( Application application, Document data ) {
		CollectionDocument invoices = new CollectionDocumentImpl( application );
		DateTime start = null;
		if ( !data.getValue( "Start" ).isNull() ) { 
			start = data.dateValue( "Start" ); 
		}
		DateTime end = null;
		if ( !data.getValue( "End" ).isNull() ) {
			end = data.dateValue( "End" ); 
		}
		CollectionDocument projects = new CollectionDocumentImpl( application );
		ValueList projectsList = data.collectionValue( "Projects" );
		if ( projectsList.size() > 0 ) {
			for ( int p = 0; p < projectsList.size(); p++ ) {
				DocumentLink link = projectsList.get( p ).documentLinkValue();
				// Selected projects are loaded with access control switched off. A project that
				// fails to load is logged and skipped rather than aborting the query.
				link.setAccessControl( false );
				try {
					Document project = application.getDocument( link );
					if ( project != null ) projects.addDocument( project );
				} catch ( DatastoreException ex ) {
					application.log( ex );
				} catch ( AccessException ex ) {
					//never happens
				}
			}
		} else {
			Query query = application.getQueryManager().getQuery( application.getClientId(), PROJECT_QUERY );
			// The fallback result is used only when the stored query yields Project documents;
			// otherwise projects stays empty and no project filter is added.
			if ( query != null  &&  query.getType().equals( "Project" ) ) { 
				projects = application.performQuery( query );
			}
		}
		Query query = new Query();
		query.setDatastore( "IM3" );
		query.setDocumentType( "InvoicePosition" );
		query.setAccessControl( false );
		if ( start != null ) query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
		if ( end != null ) query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
		int max = projects.getDocumentCount();
		// One project gives a plain equality on ProjectNumber. With two or more, each project gets
		// its own equality and all of them are grouped into one expression; for example, three
		// projects yield three terms. With none, positions of all projects in the date range are
		// returned.
		if ( max == 1 ) {
			Document project = projects.getDocument( 0 );
			query.add( Query.exp( "ProjectNumber", "=", project.getValue( "Number" ) ) );
		} else if ( max > 1 ) {
			QueryExpression[] exp = new QueryExpression[ max ];
			for ( int p = 0; p < max; p++ ) {
				Document project = projects.getDocument( p );
				exp[ p ] = Query.exp( "ProjectNumber", "=", project.getValue( "Number" ) );
			}
			query.add( new QueryExpression( false, exp ) );
		}
		invoices = application.performQuery( query );
		return invoices;
	}

}
