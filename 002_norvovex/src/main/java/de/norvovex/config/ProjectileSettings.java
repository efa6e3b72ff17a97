/*
 * Declares configuration values as getters: switches, text settings, numeric limits, shift times,
 * document links and value lists. It also holds constants for effort kinds, defaults and small
 * integer codes. Apart from the default role, which has a setter, every member only reads a value,
 * so implementations decide where values come from. Callers can compare getter results against the
 * constants of matching types.
 */
package de.norvovex.config;

import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;

public interface ProjectileSettings {

	/**
	 * String keys for two effort kinds; as interface fields they are implicitly public, static and
	 * final, so implementing classes see them unqualified.
	 */
	public static final String EFFORT_FOREIGN_INVOICE = "ForeignInvoice";
	public static final String EFFORT_TRACKED_TIME = "Tracked Time";

	/**
	 * Default values typed to match getAbsenceApplicationNeedsDelegation and getNotifyDelegates:
	 * false and NotificationType.NONE.
	 */
	public static final boolean DEFAULT_ABSENCE_APPLICATION_NEEDS_DELEGATION = false;
	public static final NotificationType DEFAULT_NOTIFY_DELEGATES = NotificationType.NONE;

	/**
	 * Three int levels rising from 0 to 2, so a level can be compared numerically as well as by
	 * equality.
	 */
	public static final int IGNORE = 0;
	public static final int WARN = 1;
	public static final int ERROR = 2;

	/**
	 * Byte codes 0 to 3 that share the byte type of getActionOnclosingMilestone; NOTHING is 0, so
	 * a zero-initialised byte field reads as NOTHING.
	 */
	public static final byte NOTHING = 0;
	public static final byte CREATE_INVOICE = 1;
	public static final byte INFORM_BY_MAIL = 2;
	public static final byte CREATE_INVOICE_BACKGROUND = 3;


	public boolean getProjectTimeIsWorkingTime();

	public boolean getUseNotesExport();

	public DurationDisplayStyle getDurationDisplayStyle();

	public String getSpecialVacation();

	public String getUnpaidLeave();

	public boolean getAlterMSProjectDocuments();

	public boolean getOneJobForProjectTeamMember();

	public boolean getOneJobForProcessTeamMember();

	public boolean getSplitTargetTimeByActiveProject();

	public boolean getProjectJobCreation_DefaultOccupation();

	public boolean getAllowSeveralOffers();

	public boolean getFilterJoiningLeavingDate();

	/**
	 * The only setter in the interface. The role is held as a DocumentLink, which is loaded
	 * through the application when its fields are needed, as other code does with links.
	 */
	public DocumentLink getDefaultRole();
	public void setDefaultRole( DocumentLink defaultRole );

	public boolean getAllowInternalOffers();

	public boolean getRequiredDatesForExpenseInvoices();

	public boolean getMailDeleteAppliedHoliday();

	public boolean getVacationRoundToHalfDay();

	public boolean getUpdateOrderDataIntoProject();

	public boolean getBlockAssessableTimesInsideInvoices();

	public boolean getIncludeBudgetsIntoInvoice();

	public boolean getIncludeFixPriceProjectsIntoInvoice();

	public boolean getIncludeResourcesIntoInvoice();

	public boolean getIncludeOnlyExpenseProjectJobs();

	public boolean getIncludeJobsAsPlannedIntoInvoice();

	public String getUnitManagerAccess();

	public String getProjectManagerAccess();

	public boolean getSaveNewFixedPriceOffers();

	public boolean getIncludeCostsInNewOffers();

	public boolean getPresetTargetTimeOfNewJobs();

	public boolean getAllowPartiallyOverlappingInvoices();

	public boolean getAllowOverBilling();

	public boolean getIncludeTravelsWhenBillingAmountLargerNull();

	public boolean getIncludeFILWhenCurrentAssessableCostLargerNull();

	public boolean getProjectTimeToCompletionNegative();

	public boolean getPreventZeroAmountPositions();

	public String getVacationCalculationTimeBasis();

	public boolean getPresetExternalPriceInJob();

	public boolean getVacationEntitlementOnlyFullMonths();

	public boolean getVacationEntitlementOnlyFirstOfMonth();

	/**
	 * The presences waiting for approval that count as absences for the capacity.
	 */
	public java.util.List<de.norvovex.pmkernel.WorkingTimeType> getAdditionalAbsencesForCapacity();

	// *** Special Versions and Options
	public boolean getIsRealtechVersion();

	// *** Time Tracker Options
	public DateTime getBeginEarlyShift();

	/**
	 * Together with getBeginEarlyShift, these form begin and end DateTime pairs for early, day,
	 * late and night shifts; the interface enforces no order between the two.
	 */
	public DateTime getEndEarlyShift();

	public DateTime getBeginDayShift();

	public DateTime getEndDayShift();

	public DateTime getBeginLateShift();

	public DateTime getEndLateShift();

	public DateTime getBeginNightShift();

	public DateTime getEndNightShift();

	public boolean getResultChartUseGrosAmount();

	public String getEffortThirdParty();

	public boolean getEmployeeHasExternalPrice();

	public boolean getEmployeeExternalPriceLowPriority();

	public boolean getUseCustomerwiseOccupation();

	public boolean getUseProjectwiseExternalPrice();

	public boolean getUseCustomerwiseExternalPrice();

	public boolean getNoAssessableTimeIsZero();

	/**
	 * Primitive doubles, so these thresholds always hold a number, unlike getThresholdProjectTime,
	 * whose boxed Double may be null.
	 */
	public double getThresholdPensionInsurance();

	public double getThresholdHealthInsurance();

	public boolean getUseIndustrialMinutes();

	public boolean getRoundTimesToBeBilled();

	public boolean getRoundCostsToBeBilled();

	public boolean getCheckShiftSchedule();

	public int getPresenceTrackingPastLimit();

	/**
	 * Per-weekday early and late flags run Monday to Friday only; there are no weekend
	 * counterparts.
	 */
	public boolean getEarlyShiftMonday();

	public boolean getLateShiftMonday();

	public boolean getEarlyShiftTuesday();

	public boolean getLateShiftTuesday();

	public boolean getEarlyShiftWednesday();

	public boolean getLateShiftWednesday();

	public boolean getEarlyShiftThursday();

	public boolean getLateShiftThursday();

	public boolean getEarlyShiftFriday();

	public boolean getLateShiftFriday();

	public ValueList getShiftCheckingAdminUnits();

	public ValueList getFridayLateShiftUnits();

	public boolean getCheckExternalAppointments();

	/**
	 * Boxed Double, so a null result is possible and must be checked before unboxing, which would
	 * otherwise throw NullPointerException.
	 */
	public Double getThresholdProjectTime();

	public ValueList getExternalWorkPresences();

	public boolean getNumberChangesWithConfirmationOnly();

	/**
	 * Compare with DEFAULT_ABSENCE_APPLICATION_NEEDS_DELEGATION and DEFAULT_NOTIFY_DELEGATES,
	 * which share these two result types.
	 */
	public boolean getAbsenceApplicationNeedsDelegation();

	public NotificationType getNotifyDelegates();

	public boolean getUseHalfDayInProjectPlanning();

	public boolean getWarnOverwriteProjectPlannings();

	public boolean getRemovePlannedPresencesPast();

	public int getRestrictionEffortAfterDay();

	public int getTravelDateRestriction();

	public int getItemSheetDateRestriction();

	public int getTrackingRestrictionWhenTimesMissing();

	public boolean getTravelFoodCostNegative();

	public boolean getuseAbstractEmployeesUnlimited();

	/**
	 * Shares its byte type with NOTHING through CREATE_INVOICE_BACKGROUND, which a caller can
	 * compare the result against.
	 */
	public byte getActionOnclosingMilestone();

	public DocumentLink getInformGroup();

	public boolean getCombineAbsencesInCharts();

	public boolean getPresetFreeJobAbstractEmployee();

	public DocumentLink getCostTypeForRestaurantTickets();

	public DocumentLink getCostTypeForDatevCostAccount();

	public DocumentLink getProjectForRestaurantTickets();

	public boolean getUseOrderGrosAmountInBudget();

	public boolean getUseNumberOrderAsHoursInBudget();

	public boolean getIncludeJobHoursFromForeignInvoiceLine();

	/**
	 * Another begin and end DateTime pair, read like the shift boundaries.
	 */
	public DateTime getOverTimeNightBegin();

	public DateTime getOverTimeNightEnd();

	public boolean getMaxFlexibleWorkingHoursZero();

	public boolean getAllowOverlappingTravels();

	public String getAdvancePaymentMethod();

	public boolean getCapFlextimeUsingNextContract();

	public boolean getNormaliseJobsInInvoicePrintout();

	public ValueList getTravelCosts();

	public ValueList getMaterialCosts();

	public ValueList getThirdPartyCosts();

	public boolean getProjectActivationMailExternal();

	public String getProjectActivationMailRecipient();

	public boolean getProjectFromSalesPipelineMailExternal();

	public String getTimeTrackerConfirmationPeriod();

	public int getTimeTrackerConfirmationPeriodBegin();

	public ValueList getSpecialTimeOccupations();

	public boolean getActivateParentProjects();

	public boolean getZeroFlextimeAndVacationEntitlementOnContractChange();

	public boolean getCalculateWithManDays();

	public String getVacationEntitlementContractBegin();

	public String getVacationEntitlementContractEnd();

	public boolean getUseOldMethodForVacationEntitlementCalculation();

	public boolean getCloseDateFrameDialog();

	public boolean getShowTimeToCompletionInProgressTracker();

	public boolean getShowProgressInProgressTracker();

	public boolean getJobDetailInProgressTracker();

	public boolean getShowSelectNotStartedInProgressTracker();

	public boolean getShowSelectFinishedInProgressTracker();

	public String getActionIfNoDelegate();

	public boolean getGenerateCompletePayment();

	public boolean getPresetUserProjectPlannings();

	public int getTargetTimeExcessMode();

	public boolean getSortProjectActivities();

	public boolean getShowTeamOnlyButtonProjectPlanning();

	public boolean getAutoCloseIntroDocuments();

	public String getAbsencesImportPath();

	public String getAbsencesImportFile();

	public int getEstimatedTimeCheckResponse();

	/**
	 * Several members from here on drop the get prefix: this one,
	 * onlyVacationForEmployeeTimeAccountChanges and the last two. JavaBeans property introspection
	 * by name would therefore not find them.
	 */
	public boolean useProjectItemPrice();

	/**
	 * Boxed Double like getThresholdProjectTime, so null is a possible result.
	 */
	public Double getWorkflowTolerance();

	public ValueList getGeneralWriteAccessEmployee();

	public ValueList getGeneralWriteAccessExternalEmployee();

	public boolean getShowButtonUnitFilterProjectPlanning();

	public boolean getPresetCurrentUserInTravelsViewStarter();

	public String getTimeCheckedSendInfoToGroup();

	public ValueList getActivitiesRelevantForProjectUtilization();

	public boolean getPresetEstimatedTimeInJobs();

	public boolean getIncludeOnlyCheckedTimes();

	public boolean getIgnoreSingleReceiptsInTravelCostSheet();

	public boolean getTimeTracker_ImprovedView();

	public String getLinkPreferenceConfigurable();

	public boolean onlyVacationForEmployeeTimeAccountChanges();

	public ValueList getExceptionsTravelCosts();

	public ValueList getRestrictionStatesTravelApplication();


	public boolean getCompensateForRoundingDifferences();


	public boolean showEmployeeDeactivationDialog();


	public boolean useEditorGridInProgressTracker();
}
