/*
 * Collects a billing time frame and an optional project selection in an input dialog, then gathers
 * the open invoice headers of those projects and opens them in an InvoiceEditView. perform builds
 * the form document. The form has a ChartPeriod picker whose confirmation refills Start and End.
 * The dialog listener checks that End is set and not before Start, then calls fetchInvoices.
 * fetchInvoices loads the chosen projects, or runs the project query when none are chosen. For
 * each project it queries InvoiceHeader documents that are neither cancelled nor billed and match
 * the period, and merges all results into one collection.
 */
package de.norvovex.modules.invoiceCreation;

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
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;

/**
 * Application starter to determine relevant invoices and thereafter present them in edit view.
 */
public class InvoiceEditViewStarter extends GeneralAction{

	/**
	 * @see com.cyteto.v20.application.GeneralAction#perform(Object)
	 */
	public void perform( Object source ){

		// The dialog edits this form document, and the listener and fetchInvoices later read its
		// Start, End and Projects values back.
		Document data = new DocumentImpl(application);

		// End defaults to the current moment while Start stays empty, so the form opens with an
		// open start and the period ending now.
		DateTime end = new DateTime();
		try {
			data.addValue("ChartPeriod", new Value(""), false);

			data.setProperty("ChartPeriod", "Caption", new Value( application.getCaption("InvoiceCreation", "Billing time frame") ));
			data.setProperty("ChartPeriod", "Collection", new Value( "ChartPeriods" ));
			// OnConfirm sends the picker's confirmation to the listener below with the action
			// command ConfirmChartPeriod.
			data.setProperty("ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ));

			data.addValue("Start", new Value(Value.TYPE_DATE), false);
			data.addValue("End", new Value(end, Value.TYPE_DATE), false);
			data.addValue("Projects", new Value(new ValueListImpl(application)), false);
			// The same PROJECT_QUERY is what fetchInvoices falls back to when nothing is selected,
			// so an empty selection stands for all projects of that query.
			data.setProperty("Projects", "Query", new Value(InvoiceCreationView.PROJECT_QUERY));
			data.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Projects", "IsSelectBox", new Value("1"));

		}
		catch(DuplicateValueException ex) {}

		String header  = application.getCaption( "InvoiceCreation", "Query invoices" );
		String caption = application.getCaption( "InvoiceCreation", "Please state the time in question and narrow down the choice of projects" );
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR>" + caption, data, new ExtendedActionListener(){

			public void actionPerformed( ActionEvent e ) throws Exception{

				View     view = (View)e.getSource();
				Document data = view.getDocument();

				// ConfirmChartPeriod only rewrites Start and End from the named period and
				// redisplays the form; any other command submits the form.
				if( e.getActionCommand().equals( "ConfirmChartPeriod" ) ){

					View view2 = (View)e.getSource();
					Document data2 = view2.getDocument();

					String name = data2.stringValue("ChartPeriod");
					if( name != null ){

						TimePeriod period = DateUtils.createPeriod( name );
						data2.setValue( "Start", period.getStart() );
						data2.setValue( "End", period.getEnd() );

					}

					view2.redisplay();

				}
				else{

					DateTime _start = null;
					if(! data.getValue("Start").isNull() )
						_start = data.dateValue("Start");

					DateTime _end = null;
					if(! data.getValue("End").isNull() )
						_end = data.dateValue("End");

					// End is required because fetchInvoices reads it without a null check, while
					// an empty Start is passed on as null.
					if(_end == null){
						String message = application.getCaption( "InvoiceCreation", "End date must be set" );
						view.showDialog( new ViewDialog((byte) 2, message.toString(), null) );
					}
					else {
						// A negative compare result means End lies before Start; such input only
						// shows the message, and no query runs.
						if( _start != null && _end != null && _end.compare(_start) < 0 ){
	
							String message = application.getCaption( "Validity", "Begin and End in wrong order" );
							view.showDialog(
									new ViewDialog((byte) 2, message.toString(), null) );
	
						}
						else{
	
							// The same form document goes to InvoiceEditView along with the
							// fetched invoices.
							CollectionDocument invoices = fetchInvoices( application, data );
	
							application.show( new InvoiceEditView( application, data, invoices ) );
	
						}
					}
				}
			}

		} );

		application.show(dialog);
	}

	/**
	 * Computes the list of relevant invoices in the given timeframe.
	 */
	private CollectionDocument fetchInvoices( Application application, Document data ){

		// Collects the invoice headers of all projects.
		CollectionDocument what = new CollectionDocumentImpl(application);

		DateTime start = null;
		if(! data.getValue("Start").isNull() )
			start = data.dateValue("Start");

		DateTime end = data.dateValue("End");

		// Prepare projects
		CollectionDocument projects = new CollectionDocumentImpl(application);
		ValueList projectsList = data.collectionValue("Projects");
		if( projectsList.size() > 0 ){

			for( int p=0; p<projectsList.size(); p++ ){

				DocumentLink projectLink = projectsList.get(p).documentLinkValue();
				// Access control is switched off for loading. Datastore errors are logged, access
				// errors are ignored, and links that resolve to null are skipped, so such projects
				// add no invoices.
				projectLink.setAccessControl(false);
				try{
	
					Document project = application.getDocument( projectLink );
					if( project != null )
						projects.addDocument( project );
	
				}
				catch( DatastoreException ex ){
					application.log( ex );
				}
				catch( AccessException ex ){
					// Ignore
				}
	
			}

		}
		// No focus on projects, so find them in query
		else{

			// The query result is used only if the query exists and its type is Project; otherwise
			// projects stays empty and so does the result.
			Query query = application.getQueryManager().getQuery(application.getClientId(), InvoiceCreationView.PROJECT_QUERY);
			if( query != null && query.getType().equals("Project") )
				projects = application.performQuery( query );

		}

		for( int p=0; p<projects.getDocumentCount(); p++ ){

			Document project = projects.getDocument(p);

			// assemble query elements which all invoices must suit (readonly, need not add access control)
			Query query = new Query();
			query.setDocumentType("InvoiceHeader");
			query.setAccessControl(false);
			query.add( Query.exp( "Project", "=", new Value(project.createDocumentLink()) ) );
			// These two != conditions together keep only headers that are neither cancelled nor
			// billed.
			query.add( Query.exp( "InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString()) ) );
			query.add( Query.exp( "InvoiceStatus", "!=", new Value(InvoiceStatus.BILLED.toString()) ) );

			// Handle timespan
			QueryExpression exp = QueryUtils.getIntervalQuery( start, end, "DateBegin", "DateEnd" );
			// When getIntervalQuery returns null, no time condition is added and headers of any
			// date match.
			if( exp != null )
				query.add( exp );
	
			CollectionDocument results = application.performQuery( query );
			// Each project's results are appended to the shared collection.
			what.add( results, false );

		}

		return what;
	}

}
