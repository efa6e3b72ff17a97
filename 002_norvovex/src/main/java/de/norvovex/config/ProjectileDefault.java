package de.norvovex.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The application-wide settings of the server: the fields of the settings document "Default" of
 * type ProjectileDefault (in the Config datastore, else the default one), each read under the name
 * of its getter without "get". A missing document or field gives false, 0, null or the stated
 * default.
 */
public class ProjectileDefault implements ProjectileSettings, ServerComponent, de.norvovex.pmkernel.ProjectPlanningStrategy {

	/**
	 * The type is also the name of the key field. It holds DOCUMENT_NAME both in the stored
	 * document and in the fallback.
	 */
	public static final String DOCUMENT_TYPE = "ProjectileDefault";
	public static final String DOCUMENT_NAME = "Default";

	private final Application application;
	private Document settings;

	public ProjectileDefault( Application application ) {
		this.application = application;
		// reload always assigns a document, so settings is never null once the constructor
		// returns.
		reload();
	}

	/**
	 * The settings component of the running server.
	 */
	public static ProjectileDefault getInstance() {
		return Server.getServer().getComponentOfType( ProjectileDefault.class );
	}

	/**
	 * Reads the settings document again.
	 */
	public void reload() {
		// The Config datastore is preferred; without it the default datastore is used, and with
		// neither the fallback below applies.
		Datastore datastore = application.getDatastore( "Config" ) != null
			? application.getDatastore( "Config" ) : application.getDefaultDatastore();
		Document document = null;
		if ( datastore != null ) {
			try {
				document = datastore.getDocument( new DocumentLink( datastore.getName(), DOCUMENT_TYPE, new Value( DOCUMENT_NAME ) ) );
			}
			catch ( DatastoreException ex ) {
				// A datastore error is treated like a missing document, so every getter returns
				// its default.
				document = null;
			}
		}
		if ( document == null ) {
			// The fallback is never saved here, so every field starts out missing.
			document = new DocumentImpl( application );
			document.setType( DOCUMENT_TYPE );
			document.setValue( DOCUMENT_TYPE, new Value( DOCUMENT_NAME ) );
		}
		// Replaces the whole document. Changes made through the setters are lost unless they were
		// saved elsewhere.
		settings = document;
	}

	public Document getDocument() {
		return settings;
	}

	public void setDefaultRole( DocumentLink defaultRole ) {
		// The setters change only the document in memory; nothing in this class saves it.
		settings.setValue( "DefaultRole", new Value( defaultRole ) );
	}

	public void setApplyEmployeeRestrictions( boolean apply ) {
		settings.setValue( "ApplyEmployeeRestrictions", new Value( apply ) );
	}

	/**
	 * The consumption mode named in the settings; GREEDY when none or an unknown one is named.
	 */
	public ConsumptionMode getConsumptionMode() {
		try {
			return ConsumptionMode.forName( settings.stringValue( "ConsumptionMode" ) );
		}
		catch ( ClassNotFoundException ex ) {
			return ConsumptionMode.GREEDY;
		}
	}

	/**
	 * The priority modes named in the list PriorityModes, in order; unknown names are left out.
	 */
	public Collection<PriorityMode> getPriorityModes() {
		List<PriorityMode> modes = new ArrayList<PriorityMode>();
		for ( Value name : settings.collectionValue( "PriorityModes" ) ) {
			try {
				// Unknown names are also logged.
				modes.add( PriorityMode.forName( name.stringValue() ) );
			}
			catch ( ClassNotFoundException ex ) {
				application.log( ex );
			}
		}
		return modes;
	}

	public void addPriorityMode( PriorityMode priorityMode ) {
		// Stores the mode's name, the same form getPriorityModes reads back.
		settings.collectionValue( "PriorityModes" ).add( new Value( priorityMode.getName() ) );
	}

	public void clearPriorityModes() {
		settings.collectionValue( "PriorityModes" ).clear();
	}

	/**
	 * Which meals reduce the daily allowances (MealReduction): "none", "onlyBreakfastHotel" or, by
	 * default, "all".
	 */
	public String getMealReduction() {
		// Unlike most string getters, a missing field gives "all" rather than null.
		return settings.hasValue( "MealReduction" ) ? settings.stringValue( "MealReduction" ) : "all";
	}

	/**
	 * How meal reductions are set off against the allowances (MealReductOptions): with 0 or 1 a
	 * day's allowance does not go below zero.
	 */
	public int getMealReductOption() {
		return settings.intValue( "MealReductOptions" );
	}

	public boolean getProjectTimeIsWorkingTime() {
		return settings.booleanValue( "ProjectTimeIsWorkingTime" );
	}

	public boolean getUseNotesExport() {
		return settings.booleanValue( "UseNotesExport" );
	}

	public boolean getProtectDelegation() {
		return settings.booleanValue( "ProtectDelegation" );
	}

	public boolean getQueryInputdata() {
		return settings.booleanValue( "QueryInputdata" );
	}

	public DurationDisplayStyle getDurationDisplayStyle() {
		if ( settings.hasValue( "DurationDisplayStyle" ) ) {
			try {
				// Enum valueOf needs the exact constant name, with matching case; any other text
				// gives CLASSIC.
				return DurationDisplayStyle.valueOf( settings.stringValue( "DurationDisplayStyle" ) );
			}
			catch ( IllegalArgumentException ex ) {
				return DurationDisplayStyle.CLASSIC;
			}
		}
		return DurationDisplayStyle.CLASSIC;
	}

	public String getSpecialVacation() {
		return settings.stringValue( "SpecialVacation" );
	}

	public String getUnpaidLeave() {
		return settings.stringValue( "UnpaidLeave" );
	}

	public String getChangeStateHierarchy() {
		return settings.stringValue( "ChangeStateHierarchy" );
	}

	public boolean getAlterMSProjectDocuments() {
		return settings.booleanValue( "AlterMSProjectDocuments" );
	}

	public boolean getOneJobForProjectTeamMember() {
		return settings.booleanValue( "OneJobForProjectTeamMember" );
	}

	public boolean getOneJobForProcessTeamMember() {
		return settings.booleanValue( "OneJobForProcessTeamMember" );
	}

	public boolean getSplitTargetTimeByActiveProject() {
		return settings.booleanValue( "SplitTargetTimeByActiveProject" );
	}

	public boolean getProjectJobCreation_DefaultOccupation() {
		return settings.booleanValue( "ProjectJobCreation_DefaultOccupation" );
	}

	public boolean getAllowSeveralOffers() {
		return settings.booleanValue( "AllowSeveralOffers" );
	}

	/**
	 * Whether employees offered for an occupation must also be among those the Job.Employee field
	 * offers (FilterSuitableAndAvailableEmployees).
	 */
	public boolean filterSuitableAndAvailableEmployees() {
		return settings.booleanValue( "FilterSuitableAndAvailableEmployees" );
	}

	public boolean getFilterJoiningLeavingDate() {
		return settings.booleanValue( "FilterJoiningLeavingDate" );
	}

	public DocumentLink getDefaultRole() {
		// Link getters return null for a missing field, so callers must check before use.
		return settings.hasValue( "DefaultRole" ) ? settings.documentLinkValue( "DefaultRole" ) : null;
	}

	public boolean getAllowInternalOffers() {
		return settings.booleanValue( "AllowInternalOffers" );
	}

	public boolean getRequiredDatesForExpenseInvoices() {
		return settings.booleanValue( "RequiredDatesForExpenseInvoices" );
	}

	public boolean getMailDeleteAppliedHoliday() {
		return settings.booleanValue( "MailDeleteAppliedHoliday" );
	}

	public boolean getVacationRoundToHalfDay() {
		return settings.booleanValue( "VacationRoundToHalfDay" );
	}

	public boolean getUpdateOrderDataIntoProject() {
		return settings.booleanValue( "UpdateOrderDataIntoProject" );
	}

	public boolean getBlockAssessableTimesInsideInvoices() {
		return settings.booleanValue( "BlockAssessableTimesInsideInvoices" );
	}

	public boolean getIncludeBudgetsIntoInvoice() {
		return settings.booleanValue( "IncludeBudgetsIntoInvoice" );
	}

	public boolean getIncludeFixPriceProjectsIntoInvoice() {
		return settings.booleanValue( "IncludeFixPriceProjectsIntoInvoice" );
	}

	public boolean getIncludeResourcesIntoInvoice() {
		return settings.booleanValue( "IncludeResourcesIntoInvoice" );
	}

	public boolean getIncludeOnlyExpenseProjectJobs() {
		return settings.booleanValue( "IncludeOnlyExpenseProjectJobs" );
	}

	public boolean getIncludeJobsAsPlannedIntoInvoice() {
		return settings.booleanValue( "IncludeJobsAsPlannedIntoInvoice" );
	}

	public String getUnitManagerAccess() {
		return settings.stringValue( "UnitManagerAccess" );
	}

	public String getProjectManagerAccess() {
		return settings.stringValue( "ProjectManagerAccess" );
	}

	/**
	 * The roles whose members see all absences in the team calendar; null when none is set.
	 */
	public ValueList getGroupUnfetteredViewOnAbsences( Application application ) {
		// Unlike getMiscellaneousAbsences, a missing field gives null rather than an empty list.
		return settings.hasValue( "GroupUnfetteredViewOnAbsences" ) ? settings.collectionValue( "GroupUnfetteredViewOnAbsences" ) : null;
	}

	/**
	 * Whether employee choices list only active employees.
	 */
	public boolean getOnlyActiveEmployees() {
		return settings.booleanValue( "OnlyActiveEmployees" );
	}

	public boolean getSaveNewFixedPriceOffers() {
		return settings.booleanValue( "SaveNewFixedPriceOffers" );
	}

	public boolean getIncludeCostsInNewOffers() {
		return settings.booleanValue( "IncludeCostsInNewOffers" );
	}

	public boolean getIncludeCostsInNewConfirmations() {
		return settings.booleanValue( "IncludeCostsInNewConfirmations" );
	}

	public boolean getPresetTargetTimeOfNewJobs() {
		return settings.booleanValue( "PresetTargetTimeOfNewJobs" );
	}

	public boolean getAllowPartiallyOverlappingInvoices() {
		return settings.booleanValue( "AllowPartiallyOverlappingInvoices" );
	}

	/** Whether billing an invoice sets its InvoiceDate to the billing day. */
	public boolean invoiceDateEqDateBilled() {
		return settings.booleanValue( "InvoiceDateEqDateBilled" );
	}

	public boolean getAllowOverBilling() {
		return settings.booleanValue( "AllowOverBilling" );
	}

	public boolean getIncludeTravelsWhenBillingAmountLargerNull() {
		return settings.booleanValue( "IncludeTravelsWhenBillingAmountLargerNull" );
	}

	public boolean getIncludeFILWhenCurrentAssessableCostLargerNull() {
		return settings.booleanValue( "IncludeFILWhenCurrentAssessableCostLargerNull" );
	}

	public boolean getProjectTimeToCompletionNegative() {
		return settings.booleanValue( "ProjectTimeToCompletionNegative" );
	}

	public boolean getPreventZeroAmountPositions() {
		return settings.booleanValue( "PreventZeroAmountPositions" );
	}

	public String getVacationCalculationTimeBasis() {
		return settings.stringValue( "VacationCalculationTimeBasis" );
	}

	public boolean getPresetExternalPriceInJob() {
		return settings.booleanValue( "PresetExternalPriceInJob" );
	}

	public boolean getVacationEntitlementOnlyFullMonths() {
		return settings.booleanValue( "VacationEntitlementOnlyFullMonths" );
	}

	public boolean getVacationEntitlementOnlyFirstOfMonth() {
		return settings.booleanValue( "VacationEntitlementOnlyFirstOfMonth" );
	}

	/**
	 * The presences named in the list AdditionalAbsencesForCapacity; unknown names are left out.
	 */
	public List<de.norvovex.pmkernel.WorkingTimeType> getAdditionalAbsencesForCapacity() {
		List<de.norvovex.pmkernel.WorkingTimeType> types = new ArrayList<de.norvovex.pmkernel.WorkingTimeType>();
		if ( settings.hasValue( "AdditionalAbsencesForCapacity" ) ) {
			for ( Value name : settings.collectionValue( "AdditionalAbsencesForCapacity" ) ) {
				try {
					types.add( de.norvovex.pmkernel.WorkingTimeType.forName( name.stringValue() ) );
				}
				catch ( ClassNotFoundException ex ) {
					application.log( ex );
				}
			}
		}
		return types;
	}

	public boolean getIsRealtechVersion() {
		return settings.booleanValue( "IsRealtechVersion" );
	}

	public DateTime getBeginEarlyShift() {
		return settings.dateValue( "BeginEarlyShift" );
	}

	public DateTime getEndEarlyShift() {
		return settings.dateValue( "EndEarlyShift" );
	}

	public DateTime getBeginDayShift() {
		return settings.dateValue( "BeginDayShift" );
	}

	public DateTime getEndDayShift() {
		return settings.dateValue( "EndDayShift" );
	}

	public DateTime getBeginLateShift() {
		return settings.dateValue( "BeginLateShift" );
	}

	public DateTime getEndLateShift() {
		return settings.dateValue( "EndLateShift" );
	}

	public DateTime getBeginNightShift() {
		return settings.dateValue( "BeginNightShift" );
	}

	public DateTime getEndNightShift() {
		return settings.dateValue( "EndNightShift" );
	}

	public boolean getResultChartUseGrosAmount() {
		return settings.booleanValue( "ResultChartUseGrosAmount" );
	}

	public String getEffortThirdParty() {
		return settings.stringValue( "EffortThirdParty" );
	}

	public boolean getEmployeeHasExternalPrice() {
		return settings.booleanValue( "EmployeeHasExternalPrice" );
	}

	public boolean getEmployeeExternalPriceLowPriority() {
		return settings.booleanValue( "EmployeeExternalPriceLowPriority" );
	}

	public boolean getUseCustomerwiseOccupation() {
		return settings.booleanValue( "UseCustomerwiseOccupation" );
	}

	public boolean getUseProjectwiseExternalPrice() {
		return settings.booleanValue( "UseProjectwiseExternalPrice" );
	}

	public boolean getUseCustomerwiseExternalPrice() {
		return settings.booleanValue( "UseCustomerwiseExternalPrice" );
	}

	public boolean getNoAssessableTimeIsZero() {
		return settings.booleanValue( "NoAssessableTimeIsZero" );
	}

	public double getThresholdPensionInsurance() {
		return settings.doubleValue( "ThresholdPensionInsurance" );
	}

	public double getThresholdHealthInsurance() {
		return settings.doubleValue( "ThresholdHealthInsurance" );
	}

	public boolean getUseIndustrialMinutes() {
		return settings.booleanValue( "UseIndustrialMinutes" );
	}

	public boolean getRoundTimesToBeBilled() {
		return settings.booleanValue( "RoundTimesToBeBilled" );
	}

	public boolean getRoundCostsToBeBilled() {
		return settings.booleanValue( "RoundCostsToBeBilled" );
	}

	public boolean getCheckShiftSchedule() {
		return settings.booleanValue( "CheckShiftSchedule" );
	}

	public int getPresenceTrackingPastLimit() {
		return settings.intValue( "PresenceTrackingPastLimit" );
	}

	public boolean getEarlyShiftMonday() {
		return settings.booleanValue( "EarlyShiftMonday" );
	}

	public boolean getLateShiftMonday() {
		return settings.booleanValue( "LateShiftMonday" );
	}

	public boolean getEarlyShiftTuesday() {
		return settings.booleanValue( "EarlyShiftTuesday" );
	}

	public boolean getLateShiftTuesday() {
		return settings.booleanValue( "LateShiftTuesday" );
	}

	public boolean getEarlyShiftWednesday() {
		return settings.booleanValue( "EarlyShiftWednesday" );
	}

	public boolean getLateShiftWednesday() {
		return settings.booleanValue( "LateShiftWednesday" );
	}

	public boolean getEarlyShiftThursday() {
		return settings.booleanValue( "EarlyShiftThursday" );
	}

	public boolean getLateShiftThursday() {
		return settings.booleanValue( "LateShiftThursday" );
	}

	public boolean getEarlyShiftFriday() {
		return settings.booleanValue( "EarlyShiftFriday" );
	}

	public boolean getLateShiftFriday() {
		return settings.booleanValue( "LateShiftFriday" );
	}

	public ValueList getShiftCheckingAdminUnits() {
		return settings.hasValue( "ShiftCheckingAdminUnits" ) ? settings.collectionValue( "ShiftCheckingAdminUnits" ) : null;
	}

	public ValueList getFridayLateShiftUnits() {
		return settings.hasValue( "FridayLateShiftUnits" ) ? settings.collectionValue( "FridayLateShiftUnits" ) : null;
	}

	public boolean getCheckExternalAppointments() {
		return settings.booleanValue( "CheckExternalAppointments" );
	}

	public Double getThresholdProjectTime() {
		// Null when not set, so callers can tell an unset threshold from 0;
		// getThresholdPensionInsurance gives 0 instead.
		return settings.hasValue( "ThresholdProjectTime" ) ? Double.valueOf( settings.doubleValue( "ThresholdProjectTime" ) ) : null;
	}

	public ValueList getExternalWorkPresences() {
		return settings.hasValue( "ExternalWorkPresences" ) ? settings.collectionValue( "ExternalWorkPresences" ) : null;
	}

	public boolean getNumberChangesWithConfirmationOnly() {
		return settings.booleanValue( "NumberChangesWithConfirmationOnly" );
	}

	public boolean getAbsenceApplicationNeedsDelegation() {
		// Unlike the other flags, a missing field gives the default constant rather than false.
		return settings.hasValue( "AbsenceApplicationNeedsDelegation" ) ? settings.booleanValue( "AbsenceApplicationNeedsDelegation" ) : DEFAULT_ABSENCE_APPLICATION_NEEDS_DELEGATION;
	}

	public NotificationType getNotifyDelegates() {
		if ( settings.hasValue( "NotifyDelegates" ) ) {
			try {
				// An unknown name falls back to the default too, so this getter never returns an
				// unresolved mode.
				return NotificationType.forName( settings.stringValue( "NotifyDelegates" ) );
			}
			catch ( ClassNotFoundException ex ) {
				return DEFAULT_NOTIFY_DELEGATES;
			}
		}
		return DEFAULT_NOTIFY_DELEGATES;
	}

	public boolean getUseHalfDayInProjectPlanning() {
		return settings.booleanValue( "UseHalfDayInProjectPlanning" );
	}

	public boolean getWarnOverwriteProjectPlannings() {
		return settings.booleanValue( "WarnOverwriteProjectPlannings" );
	}

	public boolean getRemovePlannedPresencesPast() {
		return settings.booleanValue( "RemovePlannedPresencesPast" );
	}

	public int getRestrictionEffortAfterDay() {
		return settings.intValue( "RestrictionEffortAfterDay" );
	}

	public int getTravelDateRestriction() {
		return settings.intValue( "TravelDateRestriction" );
	}

	public int getItemSheetDateRestriction() {
		return settings.intValue( "ItemSheetDateRestriction" );
	}

	public int getTrackingRestrictionWhenTimesMissing() {
		return settings.intValue( "TrackingRestrictionWhenTimesMissing" );
	}

	public boolean getTravelFoodCostNegative() {
		return settings.booleanValue( "TravelFoodCostNegative" );
	}

	public boolean getuseAbstractEmployeesUnlimited() {
		return settings.booleanValue( "useAbstractEmployeesUnlimited" );
	}

	public byte getActionOnclosingMilestone() {
		// The cast keeps only the low eight bits. For example, 300 becomes 44 and 200 becomes -56.
		return (byte) settings.intValue( "ActionOnclosingMilestone" );
	}

	public DocumentLink getInformGroup() {
		return settings.hasValue( "InformGroup" ) ? settings.documentLinkValue( "InformGroup" ) : null;
	}

	public DocumentLink getCostForTradeDiscountPosition() {
		// Also treats a field that is present but null as unset, which the other link getters do
		// not.
		return settings.hasValue( "CostForTradeDiscountPosition" ) && !settings.getValue( "CostForTradeDiscountPosition" ).isNull()
			? settings.documentLinkValue( "CostForTradeDiscountPosition" ) : null;
	}

	public boolean getCombineAbsencesInCharts() {
		return settings.booleanValue( "CombineAbsencesInCharts" );
	}

	public boolean getPresetFreeJobAbstractEmployee() {
		return settings.booleanValue( "PresetFreeJobAbstractEmployee" );
	}

	public DocumentLink getCostTypeForRestaurantTickets() {
		return settings.hasValue( "CostTypeForRestaurantTickets" ) ? settings.documentLinkValue( "CostTypeForRestaurantTickets" ) : null;
	}

	public DocumentLink getCostTypeForDatevCostAccount() {
		return settings.hasValue( "CostTypeForDatevCostAccount" ) ? settings.documentLinkValue( "CostTypeForDatevCostAccount" ) : null;
	}

	public DocumentLink getProjectForRestaurantTickets() {
		return settings.hasValue( "ProjectForRestaurantTickets" ) ? settings.documentLinkValue( "ProjectForRestaurantTickets" ) : null;
	}

	public boolean getUseOrderGrosAmountInBudget() {
		return settings.booleanValue( "UseOrderGrosAmountInBudget" );
	}

	public boolean getUseNumberOrderAsHoursInBudget() {
		return settings.booleanValue( "UseNumberOrderAsHoursInBudget" );
	}

	public boolean getIncludeJobHoursFromForeignInvoiceLine() {
		return settings.booleanValue( "IncludeJobHoursFromForeignInvoiceLine" );
	}

	public DateTime getOverTimeNightBegin() {
		return settings.dateValue( "OverTimeNightBegin" );
	}

	public DateTime getOverTimeNightEnd() {
		return settings.dateValue( "OverTimeNightEnd" );
	}

	public boolean getMaxFlexibleWorkingHoursZero() {
		return settings.booleanValue( "MaxFlexibleWorkingHoursZero" );
	}

	public boolean getAllowOverlappingTravels() {
		return settings.booleanValue( "AllowOverlappingTravels" );
	}

	public String getAdvancePaymentMethod() {
		return settings.stringValue( "AdvancePaymentMethod" );
	}

	public boolean getCapFlextimeUsingNextContract() {
		return settings.booleanValue( "CapFlextimeUsingNextContract" );
	}

	public boolean getNormaliseJobsInInvoicePrintout() {
		return settings.booleanValue( "NormaliseJobsInInvoicePrintout" );
	}

	public ValueList getTravelCosts() {
		return settings.hasValue( "TravelCosts" ) ? settings.collectionValue( "TravelCosts" ) : null;
	}

	public ValueList getMaterialCosts() {
		return settings.hasValue( "MaterialCosts" ) ? settings.collectionValue( "MaterialCosts" ) : null;
	}

	public ValueList getThirdPartyCosts() {
		return settings.hasValue( "ThirdPartyCosts" ) ? settings.collectionValue( "ThirdPartyCosts" ) : null;
	}

	public boolean getProjectActivationMailExternal() {
		return settings.booleanValue( "ProjectActivationMailExternal" );
	}

	public String getProjectActivationMailRecipient() {
		return settings.stringValue( "ProjectActivationMailRecipient" );
	}

	public boolean getProjectFromSalesPipelineMailExternal() {
		return settings.booleanValue( "ProjectFromSalesPipelineMailExternal" );
	}

	public String getTimeTrackerConfirmationPeriod() {
		return settings.stringValue( "TimeTrackerConfirmationPeriod" );
	}

	public int getTimeTrackerConfirmationPeriodBegin() {
		return settings.intValue( "TimeTrackerConfirmationPeriodBegin" );
	}

	public ValueList getSpecialTimeOccupations() {
		// A missing field gives a new empty list, so callers can iterate without a null check.
		return settings.hasValue( "SpecialTimeOccupations" ) ? settings.collectionValue( "SpecialTimeOccupations" ) : new ValueList();
	}

	public boolean getActivateParentProjects() {
		return settings.booleanValue( "ActivateParentProjects" );
	}

	public boolean getZeroFlextimeAndVacationEntitlementOnContractChange() {
		return settings.booleanValue( "ZeroFlextimeAndVacationEntitlementOnContractChange" );
	}

	public boolean getCalculateWithManDays() {
		return settings.booleanValue( "CalculateWithManDays" );
	}

	public String getVacationEntitlementContractBegin() {
		return settings.stringValue( "VacationEntitlementContractBegin" );
	}

	public String getVacationEntitlementContractEnd() {
		return settings.stringValue( "VacationEntitlementContractEnd" );
	}

	public boolean getUseOldMethodForVacationEntitlementCalculation() {
		return settings.booleanValue( "UseOldMethodForVacationEntitlementCalculation" );
	}

	public boolean getCloseDateFrameDialog() {
		return settings.booleanValue( "CloseDateFrameDialog" );
	}

	public boolean getShowTimeToCompletionInProgressTracker() {
		return settings.booleanValue( "ShowTimeToCompletionInProgressTracker" );
	}

	public boolean getShowProgressInProgressTracker() {
		return settings.booleanValue( "ShowProgressInProgressTracker" );
	}

	public boolean getJobDetailInProgressTracker() {
		return settings.booleanValue( "JobDetailInProgressTracker" );
	}

	public boolean getShowSelectNotStartedInProgressTracker() {
		return settings.booleanValue( "ShowSelectNotStartedInProgressTracker" );
	}

	public boolean getShowSelectFinishedInProgressTracker() {
		return settings.booleanValue( "ShowSelectFinishedInProgressTracker" );
	}

	public String getActionIfNoDelegate() {
		return settings.stringValue( "ActionIfNoDelegate" );
	}

	public boolean getGenerateCompletePayment() {
		return settings.booleanValue( "GenerateCompletePayment" );
	}

	public boolean getPresetUserProjectPlannings() {
		return settings.booleanValue( "PresetUserProjectPlannings" );
	}

	public int getTargetTimeExcessMode() {
		return settings.intValue( "TargetTimeExcessMode" );
	}

	public boolean getSortProjectActivities() {
		return settings.booleanValue( "SortProjectActivities" );
	}

	public boolean getShowTeamOnlyButtonProjectPlanning() {
		return settings.booleanValue( "ShowTeamOnlyButtonProjectPlanning" );
	}

	public boolean getAutoCloseIntroDocuments() {
		return settings.booleanValue( "AutoCloseIntroDocuments" );
	}

	public String getAbsencesImportPath() {
		return settings.stringValue( "AbsencesImportPath" );
	}

	public String getAbsencesImportFile() {
		return settings.stringValue( "AbsencesImportFile" );
	}

	public int getEstimatedTimeCheckResponse() {
		return settings.intValue( "EstimatedTimeCheckResponse" );
	}

	public Double getWorkflowTolerance() {
		// Null when not set, so callers can tell an unset tolerance from 0.
		return settings.hasValue( "WorkflowTolerance" ) ? Double.valueOf( settings.doubleValue( "WorkflowTolerance" ) ) : null;
	}

	public ValueList getGeneralWriteAccessEmployee() {
		return settings.hasValue( "GeneralWriteAccessEmployee" ) ? settings.collectionValue( "GeneralWriteAccessEmployee" ) : null;
	}

	public ValueList getGeneralWriteAccessExternalEmployee() {
		return settings.hasValue( "GeneralWriteAccessExternalEmployee" ) ? settings.collectionValue( "GeneralWriteAccessExternalEmployee" ) : null;
	}

	public boolean getShowButtonUnitFilterProjectPlanning() {
		return settings.booleanValue( "ShowButtonUnitFilterProjectPlanning" );
	}

	public boolean getPresetCurrentUserInTravelsViewStarter() {
		return settings.booleanValue( "PresetCurrentUserInTravelsViewStarter" );
	}

	public String getTimeCheckedSendInfoToGroup() {
		return settings.stringValue( "TimeCheckedSendInfoToGroup" );
	}

	public ValueList getActivitiesRelevantForProjectUtilization() {
		return settings.hasValue( "ActivitiesRelevantForProjectUtilization" ) ? settings.collectionValue( "ActivitiesRelevantForProjectUtilization" ) : null;
	}

	public boolean getPresetEstimatedTimeInJobs() {
		return settings.booleanValue( "PresetEstimatedTimeInJobs" );
	}

	public boolean getIncludeOnlyCheckedTimes() {
		return settings.booleanValue( "IncludeOnlyCheckedTimes" );
	}

	public boolean getIgnoreSingleReceiptsInTravelCostSheet() {
		return settings.booleanValue( "IgnoreSingleReceiptsInTravelCostSheet" );
	}

	public boolean getTimeTracker_ImprovedView() {
		return settings.booleanValue( "TimeTracker_ImprovedView" );
	}

	public String getLinkPreferenceConfigurable() {
		return settings.stringValue( "LinkPreferenceConfigurable" );
	}

	public ValueList getExceptionsTravelCosts() {
		return settings.hasValue( "ExceptionsTravelCosts" ) ? settings.collectionValue( "ExceptionsTravelCosts" ) : null;
	}

	public ValueList getRestrictionStatesTravelApplication() {
		return settings.hasValue( "RestrictionStatesTravelApplication" ) ? settings.collectionValue( "RestrictionStatesTravelApplication" ) : null;
	}

	public boolean getCompensateForRoundingDifferences() {
		return settings.booleanValue( "CompensateForRoundingDifferences" );
	}

	public int getMaxJobsPerDay() {
		return settings.intValue( "MaxJobsPerDay" );
	}

	public double getMinHoursPerJob() {
		return settings.doubleValue( "MinHoursPerJob" );
	}

	public double getCooperativeDecreaseFactor() {
		return settings.doubleValue( "CooperativeDecreaseFactor" );
	}

	public int getFutureLimit() {
		return settings.intValue( "FutureLimit" );
	}

	public boolean getInfoConfirmationWorkflow() {
		return settings.booleanValue( "InfoConfirmationWorkflow" );
	}

	public boolean getEstimatedRemainingTimeInChart() {
		return settings.booleanValue( "EstimatedRemainingTimeInChart" );
	}

	public boolean getBillReceiptsIndependently() {
		return settings.booleanValue( "BillReceiptsIndependently" );
	}

	public boolean getEmployeeChartRequiresReadingRights() {
		return settings.booleanValue( "EmployeeChartRequiresReadingRights" );
	}

	public boolean getUseExternBudgetForOrder() {
		return settings.booleanValue( "UseExternBudgetForOrder" );
	}

	public boolean getClosedJobsAsTracked() {
		return settings.booleanValue( "ClosedJobsAsTracked" );
	}

	public boolean getConsiderTrackedTime() {
		return settings.booleanValue( "ConsiderTrackedTime" );
	}

	public boolean getFixJobStartsInThePast() {
		return settings.booleanValue( "FixJobStartsInThePast" );
	}

	public boolean getNoPlanningInThePast() {
		return settings.booleanValue( "NoPlanningInThePast" );
	}

	public boolean getOverwriteTurnoverPlannedWithNullForInternalDocuments() {
		return settings.booleanValue( "OverwriteTurnoverPlannedWithNullForInternalDocuments" );
	}

	public boolean getApplyEmployeeRestrictions() {
		return settings.booleanValue( "ApplyEmployeeRestrictions" );
	}

	public boolean getUseJobPlannings() {
		return settings.booleanValue( "UseJobPlannings" );
	}

	public boolean useProjectItemPrice() {
		return settings.booleanValue( "UseProjectItemPrice" );
	}

	public boolean onlyVacationForEmployeeTimeAccountChanges() {
		return settings.booleanValue( "OnlyVacationForEmployeeTimeAccountChanges" );
	}

	public boolean showEmployeeDeactivationDialog() {
		return settings.booleanValue( "ShowEmployeeDeactivationDialog" );
	}

	public boolean useEditorGridInProgressTracker() {
		return settings.booleanValue( "UseEditorGridInProgressTracker" );
	}

	/**
	 * The core time of the working day, begin and end (BeginCoreTime, EndCoreTime); null when not set.
	 */
	public DateTime getCoreTimeBegin() {
		// Read with timeValue, unlike the shift and overtime times, which use dateValue.
		return settings.hasValue( "BeginCoreTime" ) ? settings.timeValue( "BeginCoreTime" ) : null;
	}

	public DateTime getCoreTimeEnd() {
		return settings.hasValue( "EndCoreTime" ) ? settings.timeValue( "EndCoreTime" ) : null;
	}

	/**
	 * The further presences that count as absences (MiscellaneousAbsences); empty when none is set.
	 */
	public ValueList getMiscellaneousAbsences() {
		return settings.hasValue( "MiscellaneousAbsences" ) ? settings.collectionValue( "MiscellaneousAbsences" ) : new ValueList();
	}

	/**
	 * The period in which overtime earns a bonus (OverTimeBonusBegin, OverTimeBonusEnd); null when not set.
	 */
	public DateTime getOverTimeBonusBegin() {
		return settings.dateValue( "OverTimeBonusBegin" );
	}

	public DateTime getOverTimeBonusEnd() {
		return settings.dateValue( "OverTimeBonusEnd" );
	}

}
