/*
 * Declares a server component that consists only of getters, returning boolean flags, ValueList
 * collections and String values. It has no setters and no default behaviour, so how the values are
 * stored and when they change is left to each implementation.
 */
package de.norvovex.util;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.ValueList;

public interface TrackAssessableTimeSettings extends ServerComponent {

	boolean getShowBeginDateField();

	boolean getShowEndDateField();

	ValueList getChartPeriods();

	ValueList getChartPeriodsMoveTime(); 

	boolean getSingleProjectFilter(); 

	boolean getHideEmployeeFilter(); 

	ValueList getTimeDataModes();

	String getPresetCheckMode();

	boolean getOptionTakePriceFromPeriodOccupation();

	boolean getExtraTabForTimes();

	boolean getExtraTabForForeignInvoiceLines();

	boolean getExtraTabForContracts();

	boolean getShowOccupation();

	boolean getShowLocation();

	boolean getShowInternalNote();

	boolean getEditLocation();

	boolean getEditOccupation();

	boolean getEditInternalNote();

	boolean getInvoiceCreation();

	String getPresetedTimeDataMode();

	boolean getUpdateProjectsOnlyAfterCompleteCheck();

	String getTimeSortingMode();

	boolean getShowSortingMode(); 

	String getDefaultPeriod(); 

	boolean getShowCommentFieldJob(); 
	
	boolean getPresetCheckFlag();
	
	boolean getACLCheckFlag();
}
