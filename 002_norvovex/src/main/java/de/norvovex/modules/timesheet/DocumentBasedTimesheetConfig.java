/*
 * Reads the timesheet import settings from the configuration document given to the constructor,
 * each getter fetching one named value through the inherited document field. The two optional
 * flags, UseJobKey and IgnoreTimeRestrictions, fall back to false when the document cannot supply
 * them; the other getters return what the document holds.
 */
package de.norvovex.modules.timesheet;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedTimesheetConfig 
	extends DefaultDocumentBasedModuleConfig {
	
	// ------------------------------------------------------------------------

	public DocumentBasedTimesheetConfig( Document document ) {
		super( document );
	}
	
	// ------------------------------------------------------------------------
	
	public String getDateFormat() {
		return document.stringValue( "DateFormat" );
	}
	
	// ------------------------------------------------------------------------
	
	public String getTimeFormat() {
		return document.stringValue( "TimeFormat" );
	}
	
	// ------------------------------------------------------------------------
	
	public String getDurationFormat() {
		return document.stringValue( "DurationFormat" );
	}
	
	// ------------------------------------------------------------------------
	
	public boolean getDurationIsMinutes() {
		return document.booleanValue( "DurationIsMinutes" );
	}
	
	// ------------------------------------------------------------------------
	
	public String getScript() {
		return document.stringValue( "Script" );
	}	

	// ------------------------------------------------------------------------
	
	public boolean getDefaultIsJob() {
		return document.booleanValue( "DefaultIsJob" );
	}	

	// ------------------------------------------------------------------------
	
	public boolean getUseJobKey() {
		// UseJobKey is optional, so a document without that value yields false instead of being
		// read for a value that is not there.
		if ( document.hasValue( "UseJobKey" ) ) {
			return document.booleanValue( "UseJobKey" );
		}
		else {
			return false;
		}
	}	

	// ------------------------------------------------------------------------
	
	public boolean ignoreTimeRestrictions() {
		// Returns false both when the value is absent and when it is present but null; only a
		// present, non-null value is read as a boolean.
		if ( document.hasValue( "IgnoreTimeRestrictions" )
				&& !document.getValue( "IgnoreTimeRestrictions" ).isNull() ) {
			return document.booleanValue( "IgnoreTimeRestrictions" );
		}
		else {
			return false;
		}
	}	

}
