package de.norvovex.modules.diamant;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;

import de.norvovex.modules.billex.BillexUtils;
import de.norvovex.modules.export.ExportContext;

import java.util.Iterator;

public class DiamantUtils {


	public enum DiamantField {
		
		RefNr,
		LfdNr,
		Satzart,
		Satz,
		Status
		
	}
	
	public enum DiamantExportState {
		
		EXPORTED,
		ERROR
		
	}
	
	
	public final static String STATE_FIELD = "DiamantExportState";

	
	/**
	 * Export identification
	 */
	public final static String EXPORT_TYPE = "Diamant:Default";
	
	
	/**
	 * Export the given document
	 * @param document the document, only Travel documents are exported
	 * @param gui the GUI
	 */
	public static void exportDocument( Document document, View gui ) {


		Application application = document.getApplication();
		String documentType = document.getType();
		
		MemoryLog log = new MemoryLog( application );
		
		
		// Only Travel documents are exported; any other type skips both runs, keeps an empty log
		// and is saved below with state EXPORTED.
		if ( documentType.equals( "Travel" ) ) {
			
			// first run a test export of all documents
			exportTravel( document, gui, log, new ExportContext(), true );
			
			// The real export runs only when the test run logged no error, so a failing receipt or
			// drive blocks the whole travel.
			if ( ! log.hasErrors() ) {

				// A fresh log keeps test run messages out of the state and log fields.
				log = new MemoryLog( application );
				
				// now export documents
				exportTravel( document, gui, log, new ExportContext(), false );
				
			}
			
		}
		
		String diamantState = DiamantExportState.EXPORTED.name();
		String diamantLog = "";

		
		// State and log fields reflect only the last run: the test run if it failed, otherwise the
		// real one.
		if ( log.hasErrors() ) {
			
			// show log if we have a GUI
			if ( application.hasGui() ) {
				
				gui.showLog( log );
				
			}
			
			diamantState = DiamantExportState.ERROR.name();
			
			// include errors in the log
			diamantLog = "";
			
			// Only ERROR messages go into the stored log, one per line.
			Iterator<LogMessage> i = log.getMessages( LogLevel.ERROR );
			
			while ( i.hasNext() ) {

				LogMessage lm = i.next();
				diamantLog += lm.toString( application );
				diamantLog += "\n";
				
			}
			
		}

		
		// find out if the document contains state fields and adjust their values
		
		
		if ( document.hasValue( "DiamantExportState" ) ) {
			
			document.setValue( "DiamantExportState", diamantState );
			
		}
		
		if ( document.hasValue( "DiamantExportLog" ) ) {
			
			document.setValue( "DiamantExportLog", diamantLog );
			
		}
		

		
		// store the document
		try {
			
			// A failed save is only logged, so the caller is not told that the state was not
			// stored.
			document.save( true, false );

		} catch ( Exception e ) {
			
			application.log( e );
			
		}
		
		
	}
	
	
	public static void exportTravel( Document travel, View gui, MemoryLog log, ExportContext ctx, boolean test ) {
		
		Application application = travel.getApplication();
		
		// The travel is exported before its receipts and drives, all sharing one context and log.
		exportDocument( travel, false, gui, ctx, log, test );
		
		for ( Value v : travel.collectionValue( "Receipts" ) ) {
			
			Document receipt = null;
			Document valueAddedTax = null;
			
			try {
			
				receipt = application.load( v.documentLinkValue() );
				// A receipt without a tax link is exported without tax. Any load failure leaves the
				// receipt null, or keeps the receipt with a null tax link; the failure is logged as
				// an error, so the travel is not exported.
				if ( !receipt.getValue( "ValueAddedTax" ).isNull() ) {
					
					valueAddedTax = receipt.followLink( "ValueAddedTax", false );
					
				}
				
			} catch ( Exception e ) {
				
				application.log( e );
				
				if ( log != null ) {
					
					log.log( new LogMessage( LogLevel.ERROR, Loc.untranslated( travel.getCaption() + ": " + e ) ) );
					
				}
				
			}
		
			if ( receipt != null ) {

				exportDocument( receipt, false, gui, ctx, log, test );
				
				// Tax documents are exported only with a positive TaxAmount; zero or negative
				// amounts are skipped.
				if ( valueAddedTax != null && valueAddedTax.doubleValue( "TaxAmount" ) > 0.0 ) {
					
					exportDocument( valueAddedTax, false, gui, ctx, log, test );
					
				}
				
			}
			
		}
		
		for ( Value v : travel.collectionValue( "Drives" ) ) {

			Document drive = null;
			
			try {
				
				drive = application.load( v.documentLinkValue() );
				
			} catch ( DataNotFoundException e ) {
				
				application.log( e );
				
				if ( log != null ) {
					
					log.log( new LogMessage( LogLevel.ERROR, Loc.untranslated( travel.getCaption() + ": " + e ) ) );
					
				}
				
			}
			
			if ( drive != null ) {
				
				exportDocument( drive, false, gui, ctx, log, test );
				
			}
			
		}
		
	}
	
	
	public static void exportDocument( Document document, boolean mayCancel, View gui, ExportContext ctx, MemoryLog log, boolean test ) {
		
		BillexUtils.exportToBillex( document, mayCancel, EXPORT_TYPE, gui, ctx, test );
		
		addErrorMessages( document, log, gui );
		
	}
	
	
	/**
	 * Take over errors from the GUI log to the diamant log
	 * @param document the current document
	 * @param log the log where the error messages should go
	 * @param gui the GUI, in which we search for error messages
	 */
	public static void addErrorMessages( Document document, MemoryLog log, View gui ) {
		
		Application application = document.getApplication();
		
		// Errors are read from the GUI log view; without one nothing is copied and export errors
		// go unseen by the caller.
		SimpleLogView logView = (SimpleLogView) gui.getLogView();
		
		if ( logView != null ) {
			
			MemoryLog guiLog = logView.getLog();
			
			if ( log != null ) {
				
				// Every ERROR in the GUI log is copied, including ones from earlier documents, so
				// repeated calls can duplicate messages.
				Iterator<LogMessage> i = guiLog.getMessages( LogLevel.ERROR );
				
				while ( i.hasNext() ) {
					
					LogMessage message = i.next();
					// Each message is prefixed with the document caption, e.g. "Receipt 1:
					// message".
					String caption = document.getCaption();
					caption = caption + ": " + message.getMessage().toString( application );
					LogMessage lm = new LogMessage( LogLevel.ERROR, Loc.untranslated( caption ) );
					
					log.log( lm );
					
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Format a record using the given separator
	 * 
	 * @param record the field values
	 * @param fsep separator
	 * @return formatted string
	 */
	public static String formatRecord( String[] record, String fsep ) {
		
		StringBuffer sb = new StringBuffer();
		
		// A null separator defaults to a comma; null fields become empty, so {"a", null, "b"}
		// gives "a,,b".
		if ( fsep == null ) {
			
			fsep = ",";
			
		}
		
		for ( int i = 0; i < record.length; i++ ) {
			
			String field = record[i];
			
			if ( field == null ) {
				
				field = "";
				
			}
			
			sb.append( field );
			
			if ( i < record.length - 1 ) {
				
				sb.append( fsep );
				
			}
			
		}
		
		return sb.toString();
		
	}
	
	
}
