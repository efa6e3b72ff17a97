/*
 * Declares read-only settings for daily tracked time charts as a server component; each method
 * reports one switch, and only getEndDateSetting returns text instead of a boolean flag.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Only getters are declared, so callers can read these values but cannot change them through this
 * interface.
 */
public interface DailyTrackedTimeSettings extends ServerComponent {

	boolean getShowTimeAccountPart();

	boolean getShowManualTimeAccountChanges();

	boolean getShowManualTimeAccountChangesInReportSelection();

	boolean getUseAccessRights();

	boolean getPaidOffTimeFromETAC();

	boolean getShowVacationTaken();

	boolean getShowSickness();

	boolean getShowFlexTime();

	boolean getShowOldState();

	boolean getShowNewState();

	/**
	 * Returned as a String, so callers must interpret the setting themselves.
	 */
	String getEndDateSetting();

	boolean getConsiderCreationDateETAC();

	boolean getUseTrackingRestriction();

	boolean getShowWeekdays();

	boolean getShowPersonellNumberHeader();

	boolean getShowJobTotalsTable();

	boolean getShowOvertimeLine();

	boolean getShowSignatureLine();

	boolean getPrintDateWithLine();

	boolean getShowProjectSelectionViewInTT();

	boolean getUseDateFrameForPaidOffTime();

	boolean getShowManualBookingAmount();

	boolean getShowVacationLastThisYear();

	boolean getShowSpecialTime();

	boolean getShowOverTime();

	boolean getShowTimeStampChartCreation();

	boolean getShowTimeTrackingRestrictionDate();

	boolean getShowChartInterval();

	boolean getFilterProjectsForWorkflowChart();

	boolean getFilterProjectsForWorkflowChartDeep();

	boolean getIgnoreRightsInWorkflowChart();

	boolean getIgnoreRightsInChart();

	boolean getDisplayBankHolidays();

	boolean getShowAbsencesSumBlock();

	boolean getAddEmployeeNames();

	boolean getShowFEducation();

	boolean getPlanMinusHoliday();

	boolean getSkipEmployeesWOJobTime();

}
