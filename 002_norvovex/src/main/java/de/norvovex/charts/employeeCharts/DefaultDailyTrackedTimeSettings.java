/*
 * Holds the display and calculation flags for the daily tracked time chart, taken from the config
 * document of type "DailyTrackedTimeSettings" named "Default" that the ConfigDatastore returns.
 * The constructor stores the datastore and calls reload right away, so the getters reflect the
 * document from construction on. reload swaps in a freshly fetched document and copies each key
 * that is present into its field through the matching setter. A key that is absent leaves its
 * field as it was: the initializer default on the first load, or the previous value on later
 * reloads. One flag, ShowManualTimeAccountChangesInReportSelection, is not cached but read from
 * the stored document on every call.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

public class DefaultDailyTrackedTimeSettings implements DailyTrackedTimeSettings {


    /**
     * Document fetched by the latest reload, or null if the datastore returned none;
     * getShowManualTimeAccountChangesInReportSelection reads from it directly, so its result
     * follows this reference rather than any field.
     */
    private Document document;
    /**
     * Must be non-null, because reload dereferences it without a check and the constructor calls
     * reload, so a null argument fails during construction.
     */
    private ConfigDatastore configDatastore; // This reference is necessary to evaluate the config when the settings should be reloaded!

    /**
     * The datastore is assigned before reload because reload reads it; field initializers have
     * already run at this point, so defaults such as true for showTimeAccountPart are in place and
     * survive for every key the document lacks.
     */
    public DefaultDailyTrackedTimeSettings(ConfigDatastore configDatastore) {
        this.configDatastore = configDatastore;
        reload();
    }

    /**
     * Defaults to true, one of only two flags here that do; it stays true unless the document has
     * a ShowTimeAccountPart key.
     */
    private boolean showTimeAccountPart = true;

    /**
     * Private, so only reload can change this flag; callers cannot override it.
     */
    private void setShowTimeAccountPart(boolean b) {
        showTimeAccountPart = b;
    }

    @Override
    public boolean getShowTimeAccountPart() {
        return showTimeAccountPart;
    }

    /**
     * Defaults to false and, like showTimeAccountPart, has only a private setter, so only the
     * ShowManualTimeAccountChanges key can change it.
     */
    private boolean showManualTimeAccountChanges = false;

    /**
     * No initializer, so it starts false; unlike the flags above, it has a public setter, so
     * callers can override it until a reload finds the ConsiderCreationDateETAC key.
     */
    private boolean considerCreationDateETAC;

    private void setShowManualTimeAccountChanges(boolean b) {
        showManualTimeAccountChanges = b;
    }

    @Override
    public boolean getShowManualTimeAccountChanges() {
        return showManualTimeAccountChanges;
    }

    /**
     * Not cached in a field: each call looks up the key in the document held since the last
     * reload, so a reload that gets a different document changes the answer even though no setter
     * runs.
     */
    @Override
    public boolean getShowManualTimeAccountChangesInReportSelection() {
        boolean ret = false;
        // The null check covers a datastore that returned no document; in that case, or when the
        // key is missing, the method returns false.
        if (document != null && document.hasValue("ShowManualTimeAccountChangesInReportSelection")) {
            ret = document.booleanValue("ShowManualTimeAccountChangesInReportSelection");
        }
        return ret;
    }

    @Override
    public boolean getConsiderCreationDateETAC() {
        return considerCreationDateETAC;
    }

    public void setConsiderCreationDateETAC(boolean considerCreationDateETAC) {
        this.considerCreationDateETAC = considerCreationDateETAC;
    }

    /**
     * Defaults to false and has a private setter, so only the UseAccessRights key changes it.
     */
    private boolean useAccessRights = false;

    private void setUseAccessRights(boolean b) {
        useAccessRights = b;
    }

    @Override
    public boolean getUseAccessRights() {
        return useAccessRights;
    }


    /**
     * Defaults to false with a private setter; the boolean fields below have no initializer and so
     * start false, and endDateSetting starts null.
     */
    private boolean paidOffTimeFromETAC = false;
    private boolean showVacationTaken;
    private boolean showSickness;
    private boolean showTimeStampChartCreation;
    private boolean showTimeTrackingRestrictionDate;
    private boolean showChartInterval;
    private boolean showFlexTime;
    private boolean showOldState;
    private boolean showNewState;
    /**
     * Stays null until a reload sees an EndDateSetting key; see reload for how a stored null
     * becomes "yesterday".
     */
    private String endDateSetting;
    private boolean useTrackingRestriction;
    private boolean showWeekDays;
    private boolean showPersonellNumberHeader;
    private boolean showJobTotalsTable;
    private boolean showOvertimeLine;
    private boolean showSignatureLine;
    private boolean printDateWithLine;

    /**
     * Private, so PaidOffTimeFromETAC can only be set from the config document.
     */
    private void setPaidOffTimeFromETAC(boolean b) {
        paidOffTimeFromETAC = b;
    }

    @Override
    public boolean getPaidOffTimeFromETAC() {
        return paidOffTimeFromETAC;
    }

    @Override
    public boolean getShowVacationTaken() {
        return showVacationTaken;
    }

    public void setShowVacationTaken(boolean b) {
        showVacationTaken = b;
    }

    @Override
    public boolean getShowSickness() {
        return showSickness;
    }

    public void setShowSickness(boolean b) {
        showSickness = b;
    }

    @Override
    public boolean getShowTimeStampChartCreation() {
        return showTimeStampChartCreation;
    }

    public void setShowTimeStampChartCreation(boolean b) {
        showTimeStampChartCreation = b;
    }

    @Override
    public boolean getShowTimeTrackingRestrictionDate() {
        return showTimeTrackingRestrictionDate;
    }

    public void setShowTimeTrackingRestrictionDate(boolean b) {
        showTimeTrackingRestrictionDate = b;
    }

    @Override
    public boolean getShowChartInterval() {
        return showChartInterval;
    }

    public void setShowChartInterval(boolean b) {
        showChartInterval = b;
    }

    @Override
    public boolean getShowFlexTime() {
        return showFlexTime;
    }

    public void setShowFlexTime(boolean b) {
        showFlexTime = b;
    }

    @Override
    public boolean getShowOldState() {
        return showOldState;
    }

    public void setShowOldState(boolean b) {
        showOldState = b;
    }

    @Override
    public boolean getShowNewState() {
        return showNewState;
    }

    public void setShowNewState(boolean b) {
        showNewState = b;
    }

    @Override
    public String getEndDateSetting() {
        return endDateSetting;
    }

    public void setEndDateSetting(String s) {
        endDateSetting = s;
    }

    @Override
    public boolean getUseTrackingRestriction() {
        return useTrackingRestriction;
    }

    public void setUseTrackingRestriction(boolean b) {
        useTrackingRestriction = b;
    }

    /**
     * The getter is spelled Weekdays while the field and setter use WeekDays; reload fills it from
     * the key "ShowWeekdays".
     */
    @Override
    public boolean getShowWeekdays() {
        return showWeekDays;
    }

    public void setShowWeekDays(boolean b) {
        showWeekDays = b;
    }

    @Override
    public boolean getShowPersonellNumberHeader() {
        return showPersonellNumberHeader;
    }

    public void setShowPersonellNumberHeader(boolean b) {
        showPersonellNumberHeader = b;
    }

    @Override
    public boolean getShowJobTotalsTable() {
        return showJobTotalsTable;
    }

    public void setShowJobTotalsTable(boolean b) {
        showJobTotalsTable = b;
    }

    @Override
    public boolean getShowOvertimeLine() {
        return showOvertimeLine;
    }

    public void setShowOvertimeLine(boolean b) {
        showOvertimeLine = b;
    }

    @Override
    public boolean getShowSignatureLine() {
        return showSignatureLine;
    }

    public void setShowSignatureLine(boolean b) {
        showSignatureLine = b;
    }

    @Override
    public boolean getPrintDateWithLine() {
        return printDateWithLine;
    }

    public void setPrintDateWithLine(boolean b) {
        printDateWithLine = b;
    }


    /**
     * Defaults to false; useDateFrameForPaidOffTime has no initializer and so also starts false.
     */
    private boolean showProjectSelectionViewInTT = false;
    private boolean useDateFrameForPaidOffTime;

    @Override
    public boolean getShowProjectSelectionViewInTT() {
        return showProjectSelectionViewInTT;
    }

    public void setShowProjectSelectionViewInTT(boolean b) {
        showProjectSelectionViewInTT = b;
    }

    @Override
    public boolean getUseDateFrameForPaidOffTime() {
        return useDateFrameForPaidOffTime;
    }

    public void setUseDateFrameForPaidOffTime(boolean b) {
        useDateFrameForPaidOffTime = b;
    }


    private boolean showManualBookingAmount = false;

    @Override
    public boolean getShowManualBookingAmount() {
        return showManualBookingAmount;
    }

    public void setShowManualBookingAmount(boolean b) {
        showManualBookingAmount = b;
    }

    /**
     * The field name reverses the word order; the getter, the setter and the config key all use
     * ShowVacationLastThisYear.
     */
    private boolean showVacationThisLastYear = false;

    @Override
    public boolean getShowVacationLastThisYear() {
        return showVacationThisLastYear;
    }

    public void setShowVacationLastThisYear(boolean b) {
        showVacationThisLastYear = b;
    }

    /**
     * reload fills this from the key "ShowOvertimeTime", not "ShowOverTime", so a document that
     * uses the latter name leaves it false.
     */
    private boolean showOverTime = false;

    @Override
    public boolean getShowOverTime() {
        return showOverTime;
    }

    public void setShowOverTime(boolean b) {
        showOverTime = b;
    }

    private boolean showSpecialTime = false;

    @Override
    public boolean getShowSpecialTime() {
        return showSpecialTime;
    }

    public void setShowSpecialTime(boolean b) {
        showSpecialTime = b;
    }

    private boolean filterProjectsForWorkflowChart = false;

    @Override
    public boolean getFilterProjectsForWorkflowChart() {
        return filterProjectsForWorkflowChart;
    }

    public void setFilterProjectsForWorkflowChart(boolean b) {
        filterProjectsForWorkflowChart = b;
    }

    private boolean filterProjectsForWorkflowChartDeep = false;

    @Override
    public boolean getFilterProjectsForWorkflowChartDeep() {
        return filterProjectsForWorkflowChartDeep;
    }

    public void setFilterProjectsForWorkflowChartDeep(boolean b) {
        filterProjectsForWorkflowChartDeep = b;
    }

    private boolean ignoreRightsInWorkflowChart = false;

    @Override
    public boolean getIgnoreRightsInWorkflowChart() {
        return ignoreRightsInWorkflowChart;
    }

    public void setIgnoreRightsInWorkflowChart(boolean b) {
        ignoreRightsInWorkflowChart = b;
    }

    private boolean ignoreRightsInChart = false;

    @Override
    public boolean getIgnoreRightsInChart() {
        return ignoreRightsInChart;
    }

    public void setIgnoreRightsInChart(boolean b) {
        ignoreRightsInChart = b;
    }

    /**
     * Defaults to true, so bank holidays are displayed unless the document has DisplayBankHolidays
     * set to false.
     */
    private boolean displayBankHolidays = true;

    @Override
    public boolean getDisplayBankHolidays() {
        return displayBankHolidays;
    }

    public void setDisplayBankHolidays(boolean b) {
        displayBankHolidays = b;
    }

    private boolean showAbsencesSumBlock = false;

    @Override
    public boolean getShowAbsencesSumBlock() {
        return showAbsencesSumBlock;
    }

    public void setShowAbsencesSumBlock(boolean b) {
        showAbsencesSumBlock = b;
    }

    private boolean addEmployeeNames = false;

    @Override
    public boolean getAddEmployeeNames() {
        return addEmployeeNames;
    }

    public void setAddEmployeeNames(boolean b) {
        addEmployeeNames = b;
    }

    private boolean showFEducation = false;

    @Override
    public boolean getShowFEducation() {
        return showFEducation;
    }

    public void setShowFEducation(boolean b) {
        showFEducation = b;
    }

    private boolean planMinusHoliday = false;

    @Override
    public boolean getPlanMinusHoliday() {
        return planMinusHoliday;
    }

    public void setPlanMinusHoliday(boolean b) {
        planMinusHoliday = b;
    }

    /**
     * Defaults to false and is filled from the key "SkipEmployeesWOJobTime", the last one reload
     * checks.
     */
    private boolean skipEmployeesWOJobTime = false;


    @Override
    public boolean getSkipEmployeesWOJobTime() {
        return skipEmployeesWOJobTime;
    }

    public void setSkipEmployeesWOJobTime(boolean b) {
        skipEmployeesWOJobTime = b;
    }

    /**
     * Each key is tested with hasValue before booleanValue is read, so a missing key never touches
     * its field, and values are not reset between reloads. For example: on a first load without
     * ShowTimeAccountPart the flag stays true; a reload whose document has it as false sets it
     * false; a later reload with the key removed leaves it false. If the datastore returns null,
     * every field keeps its value, but the stored document becomes null, so the report-selection
     * getter then returns false.
     */
    public void reload() {
        // Replaces the stored document before any field is updated, so the live-read getter sees
        // the new document even if a later step in this method throws.
        document = configDatastore.getConfigDocument("DailyTrackedTimeSettings", "Default");

        if (document != null) {
            if (document.hasValue("ShowTimeAccountPart")) {
                setShowTimeAccountPart(document.booleanValue("ShowTimeAccountPart"));
            }
            if (document.hasValue("ShowManualTimeAccountChanges")) {
                setShowManualTimeAccountChanges(document.booleanValue("ShowManualTimeAccountChanges"));
            }
            if (document.hasValue("ConsiderCreationDateETAC")) {
                this.setConsiderCreationDateETAC(document.booleanValue("ConsiderCreationDateETAC"));
            }
            if (document.hasValue("ShowVacationTaken")) {
                setShowVacationTaken(document.booleanValue("ShowVacationTaken"));
            }
            if (document.hasValue("ShowSickness")) {
                setShowSickness(document.booleanValue("ShowSickness"));
            }
            if (document.hasValue("ShowTimeStampChartCreation")) {
                setShowTimeStampChartCreation(document.booleanValue("ShowTimeStampChartCreation"));
            }
            if (document.hasValue("ShowTimeTrackingRestrictionDate")) {
                setShowTimeTrackingRestrictionDate(document.booleanValue("ShowTimeTrackingRestrictionDate"));
            }
            if (document.hasValue("ShowChartInterval")) {
                setShowChartInterval(document.booleanValue("ShowChartInterval"));
            }
            if (document.hasValue("ShowFlexTime")) {
                setShowFlexTime(document.booleanValue("ShowFlexTime"));
            }
            if (document.hasValue("ShowOldState")) {
                setShowOldState(document.booleanValue("ShowOldState"));
            }
            if (document.hasValue("ShowNewState")) {
                setShowNewState(document.booleanValue("ShowNewState"));
            }
            if (document.hasValue("PaidOffTimeFromETAC")) {
                setPaidOffTimeFromETAC(document.booleanValue("PaidOffTimeFromETAC"));
            }
            if (document.hasValue("UseAccessRights")) {
                setUseAccessRights(document.booleanValue("UseAccessRights"));
            }
            // Three outcomes, told apart by hasValue and then isNull: key absent leaves the field
            // unchanged (null on first load); key present with a null value sets "yesterday";
            // otherwise the stored string is used.
            if (document.hasValue("EndDateSetting")) {
                if (!document.getValue("EndDateSetting").isNull()) {
                    setEndDateSetting(document.stringValue("EndDateSetting"));
                } else {
                    setEndDateSetting("yesterday");
                }
            }
            if (document.hasValue("UseTrackingRestriction")) {
                setUseTrackingRestriction(document.booleanValue("UseTrackingRestriction"));
            }
            if (document.hasValue("ShowWeekdays")) {
                setShowWeekDays(document.booleanValue("ShowWeekdays"));
            }
            if (document.hasValue("ShowPersonellNumberHeader")) {
                setShowPersonellNumberHeader(document.booleanValue("ShowPersonellNumberHeader"));
            }
            if (document.hasValue("ShowJobTotalsTable")) {
                setShowJobTotalsTable(document.booleanValue("ShowJobTotalsTable"));
            }
            if (document.hasValue("ShowOvertimeLine")) {
                setShowOvertimeLine(document.booleanValue("ShowOvertimeLine"));
            }
            if (document.hasValue("ShowSignatureLine")) {
                setShowSignatureLine(document.booleanValue("ShowSignatureLine"));
            }
            if (document.hasValue("PrintDateWithLine")) {
                setPrintDateWithLine(document.booleanValue("PrintDateWithLine"));
            }
            if (document.hasValue("ShowProjectSelectionViewInTT")) {
                setShowProjectSelectionViewInTT(document.booleanValue("ShowProjectSelectionViewInTT"));
            }
            if (document.hasValue("UseDateFrameForPaidOffTime")) {
                setUseDateFrameForPaidOffTime(document.booleanValue("UseDateFrameForPaidOffTime"));
            }
            if (document.hasValue("ShowManualBookingAmount")) {
                setShowManualBookingAmount(document.booleanValue("ShowManualBookingAmount"));
            }
            if (document.hasValue("ShowVacationLastThisYear")) {
                setShowVacationLastThisYear(document.booleanValue("ShowVacationLastThisYear"));
            }
            if (document.hasValue("ShowSpecialTime")) {
                setShowSpecialTime(document.booleanValue("ShowSpecialTime"));
            }
            // The key name ends in "OvertimeTime" but feeds showOverTime through setShowOverTime.
            if (document.hasValue("ShowOvertimeTime")) {
                setShowOverTime(document.booleanValue("ShowOvertimeTime"));
            }
            if (document.hasValue("FilterProjectsForWorkflowChart")) {
                setFilterProjectsForWorkflowChart(document.booleanValue("FilterProjectsForWorkflowChart"));
            }
            if (document.hasValue("FilterProjectsForWorkflowChartDeep")) {
                setFilterProjectsForWorkflowChartDeep(document.booleanValue("FilterProjectsForWorkflowChartDeep"));
            }
            if (document.hasValue("IgnoreRightsInWorkflowChart")) {
                setIgnoreRightsInWorkflowChart(document.booleanValue("IgnoreRightsInWorkflowChart"));
            }
            if (document.hasValue("IgnoreRightsInChart")) {
                setIgnoreRightsInChart(document.booleanValue("IgnoreRightsInChart"));
            }
            if (document.hasValue("DisplayBankHolidays")) {
                setDisplayBankHolidays(document.booleanValue("DisplayBankHolidays"));
            }
            if (document.hasValue("ShowAbsencesSumBlock")) {
                setShowAbsencesSumBlock(document.booleanValue("ShowAbsencesSumBlock"));
            }
            if (document.hasValue("AddEmployeeNames")) {
                setAddEmployeeNames(document.booleanValue("AddEmployeeNames"));
            }
            if (document.hasValue("PlanMinusHoliday")) {
                setPlanMinusHoliday(document.booleanValue("PlanMinusHoliday"));
            }
            if (document.hasValue("ShowFEducation")) {
                setShowFEducation(document.booleanValue("ShowFEducation"));
            }
            if (document.hasValue("SkipEmployeesWOJobTime")) {
                setSkipEmployeesWOJobTime(document.booleanValue("SkipEmployeesWOJobTime"));
            }

        }
    }


}
