/*
 * Entry point of the timesheet import module. It builds the views, the entry factory and import
 * sessions, and implements ProviderConfiguration by reading DocumentBasedTimesheetConfig and
 * filling in default patterns where the document gives none. createImportSession(DataProvider)
 * wires a new ImportSessionImpl to the provider and to a new TimesheetModelImpl built from the
 * application's TTConfigAdapter component. Each session therefore works on its own model. The
 * script getters resolve the configured script name through the application and return null when
 * no such file exists.
 */
package de.norvovex.modules.timesheet;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.modules.timesheet.importing.ImportSessionImpl;
import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.modules.timesheet.view.TimesheetView;
import de.norvovex.modules.timesheet.view.UploadView;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.io.File;
import java.io.IOException;

public class TimesheetModule 
	extends SimpleModule
	implements ProviderConfiguration,  TimesheetConstants {

	private TTScriptConfig ttScriptConfig;
	
	// ------------------------------------------------------------------------
	
	public TimesheetModule( Application application, 
			DocumentBasedTimesheetConfig config ) {
		super( application, config );
	}
	
	// ------------------------------------------------------------------------
	
	public View createView() {
		// A new TimesheetModelImpl is built on every call, so each view works on a model of its
		// own.
		return new TimesheetView( application,
				new TimesheetModelImpl( application, 
					application.getComponentOfType( 
							TTConfigAdapter.class ) ) );
	}
	
	// ------------------------------------------------------------------------
	
	public View createUploadView() {
		return new UploadView( application );
	}
	
	// ------------------------------------------------------------------------

	public TimesheetEntryFactory createTimesheetEntryFactory() {
		// Uses the two-argument TimesheetModelImpl constructor. createImportSession(DataProvider)
		// also passes the ignoreTimeRestrictions flag.
		return new TimesheetModelImpl( application, 
			application.getComponentOfType( 
					TTConfigAdapter.class ) );
	}
	
	// ------------------------------------------------------------------------
	
	public ImportSession createImportSession() {
		// The returned session has neither provider nor model. Its read() throws
		// NullPointerException until setProvider and setTimesheetModel have both been called.
		return new ImportSessionImpl();
	}
	
	// ------------------------------------------------------------------------
	
	public String getDateFormat() {
		// The cast relies on config being the DocumentBasedTimesheetConfig passed to the
		// constructor. A null setting falls back to a dotted day.month.year pattern.
		String format = 
			((DocumentBasedTimesheetConfig) config).getDateFormat();
		if ( format == null ) {
			format = "dd.MM.yyyy";
		}
		return format;
	}

	// ------------------------------------------------------------------------
	
	public String getTimeFormat() {
		String format = 
			((DocumentBasedTimesheetConfig) config).getTimeFormat();
		if ( format == null ) {
			// "HH" is the 24-hour pattern in SimpleDateFormat style, so "13:30" is afternoon and
			// "01:30" is morning.
			format = "HH:mm";
		}
		return format;
	}
	
	// ------------------------------------------------------------------------
	
	public String getDurationFormat() {
		String format = 
			((DocumentBasedTimesheetConfig) config).getDurationFormat();
		if ( format == null ) {
			// In DecimalFormat pattern notation this groups thousands and keeps two decimals; with
			// English symbols, 1234.5 would appear as 1,234.50.
			format = "#,##0.00";
		}
		return format;
	}
	
	// ------------------------------------------------------------------------
	
	public boolean getDurationIsMinutes() {
		return ((DocumentBasedTimesheetConfig) config).getDurationIsMinutes();
	}
	
	// ------------------------------------------------------------------------
	
	public boolean ignoreTimeRestrictions() {
		return ((DocumentBasedTimesheetConfig) config).ignoreTimeRestrictions();
	}

	// ------------------------------------------------------------------------
	
	public String getScript() {
		// The configured name is resolved through application.fullname. A missing file gives null.
		// A read failure is logged and also gives null, so callers cannot tell the two cases
		// apart.
		File file = new File( application.fullname(
			((DocumentBasedTimesheetConfig) config).getScript() ) );
		if ( !file.exists() ) {
			return null;
		}
		else {
			try {
				return FileUtils.readFile( file ).toString();
			}
			catch ( IOException ex ) {
				application.log( ex );
				return null;
			}
		}
	}

	// ------------------------------------------------------------------------
	
	public File getScriptFile() {
		// Resolves the file the same way getScript does, but returns the File itself without
		// reading it.
		File file = new File( application.fullname(
				((DocumentBasedTimesheetConfig) config).getScript() ) );
		if ( !file.exists() ) {
			return null;
		}
		else {
			return file;
		}
	}

	// ------------------------------------------------------------------------
	
	public boolean getDefaultIsJob() {
		return ((DocumentBasedTimesheetConfig) config).getDefaultIsJob();
	}
	
	// ------------------------------------------------------------------------
	
	public boolean getUseJobKey() {
		return ((DocumentBasedTimesheetConfig) config).getUseJobKey();
	}
	
	// ------------------------------------------------------------------------

	public ImportSession createImportSession( DataProvider provider ) {
		// Provider and model are both set before the session is returned, so read() passes its
		// null checks. The ignoreTimeRestrictions value is read once here and handed to the model
		// as a plain boolean.
		ImportSession importSession = new ImportSessionImpl();
		importSession.setProvider( provider );
		TimesheetModel model = new TimesheetModelImpl( 
				application, 
				application.getComponentOfType( 
						TTConfigAdapter.class ),
				ignoreTimeRestrictions() );
		importSession.setTimesheetModel( model );
		return importSession;
	}
	
}
