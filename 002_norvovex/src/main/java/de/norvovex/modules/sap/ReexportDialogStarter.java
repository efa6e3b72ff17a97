/*
 * Lets the user pick a date range and the date field to filter on, then sets every matching
 * time-tracking export record that is not yet in Export status back to Export. perform builds the
 * input document, registers the two date field names as a selection collection and shows a
 * SimpleInputDialog. The listener fills Start and End from a chosen period and rejects a submit
 * that lacks a bound or a date type. Otherwise it calls fetchInvoicePositions, saves each returned
 * document with the new status and reports how many there were.
 */
package de.norvovex.modules.sap;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.api.timetracking.ExportStatus;
import de.norvovex.pmkernel.DocumentType;

import java.awt.event.ActionEvent;

public class ReexportDialogStarter extends GeneralAction {

	/**
	 * Both values serve as collection entries and also as the field name the query filters on, so
	 * they must match fields of the export records.
	 */
	private String DATE_TYPE_DATE = "Date";
	private String DATE_TYPE_EDIT_DATE = "EditDate";
	
	
	public void perform(Object source) {
		Document data = new Document( application );
		DateTime end = new DateTime();

		try {
			data.addValue( "ChartPeriod", new Value( "" ), false );
			data.setProperty(
					"ChartPeriod", "Caption", new Value( 
							application.getCaption( "ReexportDialog", "Time frame" ) ) );
			data.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
			data.setProperty( 
					"ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
			
			data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
			// End defaults to a new DateTime, while Start starts empty and must be entered or
			// filled from a period.
			data.addValue( "End", new Value( end, Value.TYPE_DATE ), false );
			ValueList dateType = new ValueList();
			dateType.add(new Value(DATE_TYPE_DATE));
			dateType.add(new Value(DATE_TYPE_EDIT_DATE));
			
			// The collection is registered under this class's fully qualified name, once on every
			// run.
			String collectionName = getClass().getName();
			application.getCollectionManager().setCollection(collectionName, dateType);
			
			data.addValue("DateType", new Value(DATE_TYPE_DATE), false);
			data.setProperty("DateType", "Collection", collectionName);
			data.setProperty("DateType", "Type", new Value( "STRING" ));
			data.setProperty("DateType", "CaptionsCategory", "ReexportDialog" );
		} catch ( DuplicateValueException e ) {
		}

		
		String header = application.getCaption( "ReexportDialog", "Reexport of data" );
		String caption = application.getCaption( "ReexportDialog", "Please state the time in question and chose date type" );
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR>" + caption, data, new ExtendedActionListener() {

			@Override
			public void actionPerformed( ActionEvent e )
				throws Exception {
				View view = ( View ) e.getSource();
				Document data = view.getDocument();

				if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
					Document parameterData = view.getDocument();
					String periodName = parameterData.stringValue( "ChartPeriod" );
					// A selected period overwrites both Start and End.
					if( periodName != null ) {
						TimePeriod period = DateUtils.createPeriod( periodName );
						parameterData.setValue( "Start", period.getStart() );
						parameterData.setValue( "End", period.getEnd() );
					}
					view.redisplay();
				} else if ( e.getActionCommand().equals( "Cancel" ) ) {
					view.close();
				} else if ( J.isNull( data.getValue( "Start" ) ) || J.isNull( data.getValue( "End" ) ) ) {
					view.showError( new LocalizedString( "Chart", "Start and End must be set" ) );
					view.redisplay();
				} else if ( J.isNull( data.stringValue( "DateType" ) ) ) {
					view.showError( Phrase.mustNotBeEmpty(
							new LocalizedString( "ReexportDialog", "DateType") ) );
					view.redisplay();
				} else {
					CollectionDocument invoicePositions = fetchInvoicePositions( application, data );
					
					// Each record is saved separately, and the reported count is the size of the
					// queried collection.
					for ( Document ttDoc : invoicePositions ) {
						ttDoc.setValue("ExportStatus", new Value(ExportStatus.Export.toString()));
						ttDoc.save(true);
					}
					
					view.showInfo(new LocalizedString( "ReexportDialog", "$0 entries were reexported", invoicePositions.getDocumentCount() ));
				}
			}
				
		});
		
		application.show( dialog );

	}


	/**
	 * Queries the Export datastore for time-tracking export records whose chosen date field lies
	 * between Start and End inclusive and whose status is not Export, so records already marked
	 * are not counted again.
	 */
	private CollectionDocument fetchInvoicePositions( Application application, Document data ) {
		CollectionDocument invoices = new CollectionDocument( application );
		DateTime start = null;
		if( ! data.getValue( "Start" ).isNull() ) {
			start = data.dateValue( "Start" );
		}
		DateTime end = null;
		if( ! data.getValue( "End" ).isNull() ) {
			end = data.dateValue( "End" );
		}

		Query query = new Query();
		query.setDatastore( "Export" );
		query.setDocumentType( DocumentType.TIME_TRACKING_FOR_EXPORT );
		query.setAccessControl( false );

		// The selected DateType value is used directly as the field name in both range conditions.
		String dateField = data.stringValue( "DateType" );
		
		if( start != null ) {
			query.add( Query.exp( dateField, ">=", new Value( start ) ) );
		}

		if( end != null ) {
			query.add( Query.exp( dateField, "<=", new Value( end ) ) );
		}
		query.add( Query.exp( "ExportStatus", "!=", new Value( "Export" ) ) );

		invoices = application.performQuery( query );

		return invoices;
	}

}
