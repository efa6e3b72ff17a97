/*
 * Loads the "TrackAssessableTimeSettings" config document once when constructed and keeps it, so
 * every getter reads that cached document and never queries the datastore itself. Changed settings
 * therefore show only after reload is called again. The getters go through three helpers, one each
 * for flags, texts and lists, which all check for a missing document or field before reading it.
 */
package de.norvovex.util;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

/**
 * The assessable time tracking settings read from the config document
 * "TrackAssessableTimeSettings" / "Default": each setting is the field of its name (the getter's name
 * without "get"). A missing field or document gives false, or null for a text or list.
 */
public class DefaultTrackAssessableTimeSettings implements TrackAssessableTimeSettings {

	/**
	 * Kept so that reload can fetch the document again from the same datastore.
	 */
	private ConfigDatastore configDatastore;

	/**
	 * The cached settings. The helpers treat null as a document with no fields.
	 */
	private Document document;

	public DefaultTrackAssessableTimeSettings( ConfigDatastore configDatastore ) {
		this.configDatastore = configDatastore;
		// Must run before any getter is used; with the document unset, every setting would read as
		// absent.
		reload();
	}

	/**
	 * Replaces the whole cached document, so all settings switch to the new values together.
	 */
	public void reload() {
		document = configDatastore.getConfigDocument( "TrackAssessableTimeSettings", "Default" );
	}

	/**
	 * The hasValue check comes before booleanValue, so a missing field reads as false without
	 * being looked up.
	 */
	private boolean flag( String name ) {
		return document != null && document.hasValue( name ) && document.booleanValue( name );
	}

	/**
	 * Returns the stored text unparsed; callers such as getPresetCheckMode or getDefaultPeriod
	 * interpret it.
	 */
	private String text( String name ) {
		return document != null && document.hasValue( name ) ? document.stringValue( name ) : null;
	}

	/**
	 * Null rather than an empty list when the field is missing, so callers must check for null
	 * before iterating.
	 */
	private ValueList list( String name ) {
		return document != null && document.hasValue( name ) ? document.collectionValue( name ) : null;
	}

	public boolean getShowBeginDateField() {
		return flag( "ShowBeginDateField" );
	}

	public boolean getShowEndDateField() {
		return flag( "ShowEndDateField" );
	}

	public ValueList getChartPeriods() {
		return list( "ChartPeriods" );
	}

	public ValueList getChartPeriodsMoveTime() {
		return list( "ChartPeriodsMoveTime" );
	}

	public boolean getSingleProjectFilter() {
		return flag( "SingleProjectFilter" );
	}

	public boolean getHideEmployeeFilter() {
		return flag( "HideEmployeeFilter" );
	}

	public ValueList getTimeDataModes() {
		return list( "TimeDataModes" );
	}

	public String getPresetCheckMode() {
		return text( "PresetCheckMode" );
	}

	public boolean getOptionTakePriceFromPeriodOccupation() {
		return flag( "OptionTakePriceFromPeriodOccupation" );
	}

	public boolean getExtraTabForTimes() {
		return flag( "ExtraTabForTimes" );
	}

	public boolean getExtraTabForForeignInvoiceLines() {
		return flag( "ExtraTabForForeignInvoiceLines" );
	}

	public boolean getExtraTabForContracts() {
		return flag( "ExtraTabForContracts" );
	}

	public boolean getShowOccupation() {
		return flag( "ShowOccupation" );
	}

	public boolean getShowLocation() {
		return flag( "ShowLocation" );
	}

	public boolean getShowInternalNote() {
		return flag( "ShowInternalNote" );
	}

	public boolean getEditLocation() {
		return flag( "EditLocation" );
	}

	public boolean getEditOccupation() {
		return flag( "EditOccupation" );
	}

	public boolean getEditInternalNote() {
		return flag( "EditInternalNote" );
	}

	public boolean getInvoiceCreation() {
		return flag( "InvoiceCreation" );
	}

	public String getPresetedTimeDataMode() {
		return text( "PresetedTimeDataMode" );
	}

	public boolean getUpdateProjectsOnlyAfterCompleteCheck() {
		return flag( "UpdateProjectsOnlyAfterCompleteCheck" );
	}

	public String getTimeSortingMode() {
		return text( "TimeSortingMode" );
	}

	public boolean getShowSortingMode() {
		return flag( "ShowSortingMode" );
	}

	public String getDefaultPeriod() {
		return text( "DefaultPeriod" );
	}

	public boolean getShowCommentFieldJob() {
		return flag( "ShowCommentFieldJob" );
	}

	public boolean getPresetCheckFlag() {
		return flag( "PresetCheckFlag" );
	}

	/**
	 * Like every flag here, this is false unless the field exists and is true.
	 */
	public boolean getACLCheckFlag() {
		return flag( "ACLCheckFlag" );
	}
}
