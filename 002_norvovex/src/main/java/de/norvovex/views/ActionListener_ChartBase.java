package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

import java.awt.event.ActionEvent;

/**
 * Base of the view action listeners of the chart documents: the view's commands run the
 * listener's method of that name, "AddDocuments" adds the documents found by the view's
 * document type and free text to its input data, and doChart runs the chart registered for
 * the chart type and the command on the view's document.
 */
public class ActionListener_ChartBase extends DefaultViewActionListener {

	/**
	 * Adds the documents of the view's "DocumentType" that match its "Freetext" to its
	 * "Inputdata", skipping those already there.
	 */
	public void addDocuments( ActionEvent e, View view ) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		// The query searches the view's DocumentType by its Freetext; both are read from the
		// document at the time of the click.
		Query query = new Query();
		query.setDocumentType( document.stringValue( "DocumentType" ) );
		query.setFreetext( document.stringValue( "Freetext" ) );
		ValueList result = application.performQuery( query ).collectionValue( "Entries" );
		ValueList inputData = document.collectionValue( "Inputdata" );
		// Without an input list, the query result becomes the list as it is.
		if( inputData == null ) {
			document.setValue( "Inputdata", result );
			return;
		}
		// The contains check keeps each document once; existing entries keep their order and new
		// ones are appended.
		for( Value value : result ) {
			if( !inputData.contains( value ) ) {
				inputData.add( value );
			}
		}
	}

	/**
	 * Checks Start and End of the chart document, both of them required.
	 */
	public boolean checkDatesSet( Application application, Document document, View view ) {
		return checkDatesSet( application, document, view, true );
	}

	/**
	 * Checks Start and End of the chart document: required, both must be set; else both or
	 * neither. Set dates must not be in wrong order. A failed check shows a dialog and returns
	 * false.
	 */
	public boolean checkDatesSet( Application application, Document document, View view, boolean required ) {
		boolean noStart	= document.getValue( "Start" ).isNull();
		boolean noEnd	= document.getValue( "End" ).isNull();
		// This is the only way through when neither date is set, and only when dates are optional.
		if( noStart && noEnd && !required ) {
			return true;
		}
		// A single missing date fails, whether the dates are required or not.
		if( noStart || noEnd ) {
			view.showDialog( new ViewDialog( (byte) 1, application.getCaption( "Chart", "Start and End must be set" ), null ) );
			return false;
		}
		// Only compare > 0 fails, so equal dates pass: Start 1 March and End 1 March form a
		// one-day range.
		if( document.dateTimeValue( "Start" ).compare( document.dateTimeValue( "End" ) ) > 0 ) {
			view.showDialog( new ViewDialog( (byte) 1, application.getCaption( "Error", "Dates of start and end in wrong order" ), null ) );
			return false;
		}
		return true;
	}

	/**
	 * Runs the chart registered for the chart type and the event's command on the document of
	 * the event's view and shows its result.
	 */
	public void doChart( String chartType, ActionEvent e ) throws BaseException {
		View view		= (View) e.getSource();
		Document document	= view.getDocument();
		Application application	= document.getApplication();
		String chartAction	= e.getActionCommand();

		// The registration is checked first, so an unknown pair fails with a BaseException naming
		// "type / command" before any chart is created.
		if( !ChartRegistry.isRegistered( chartType, chartAction ) ) {
			throw new BaseException( new LocalizedString( "Chart", "No chart for $0", chartType + " / " + chartAction ) );
		}
		Chart chart = ChartRegistry.createChart( application, chartType, chartAction );
		ChartResult result;
		// Runtime failures of the chart are wrapped so that callers handle only BaseException.
		try {
			result = chart.execute( new DocumentBasedChartParameters( document ), true );
		}
		catch( RuntimeException ex ) {
			throw new BaseException( ex );
		}
		// A null result ends without showing anything.
		if( result == null ) {
			return;
		}
		if( !result.getValid() ) {
			throw new BaseException( result.getErrorMessage() );
		}
		// A valid result without a view shows nothing.
		if( result.getView() != null ) {
			application.show( result.getView() );
		}
	}
}
