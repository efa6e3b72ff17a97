/*
 * Holds the string and index constants shared by the billing preparation module: tab names with
 * their positions, project and grid field names, name prefixes, document type names, filter values
 * and display modes.
 */
package de.norvovex.modules.billingPreparation;

public class Consts
{
	/**
	 * Each tab name pairs with the index constant below it: TAB_JOBS is at 0, TAB_COSTS at 1,
	 * TAB_PAYMENTS_PLANS at 2 and TAB_MANUAL_POSITIONS at 3.
	 */
	public final static String TAB_JOBS = "JobTimes";
	public final static String TAB_COSTS = "Costs";
	public final static String TAB_PAYMENTS_PLANS = "PaymentPlans";
	public final static String TAB_MANUAL_POSITIONS = "ManualPositions / rebate";
	
	public final static int TAB_JOBS_INDEX = 0;
	public final static int TAB_COSTS_INDEX = 1;
	public final static int TAB_PAYMENTS_PLANS_INDEX = 2;
	public final static int TAB_MANUAL_POSITIONS_INDEX = 3;
	
	public final static String PROJECT_ORDERVALUE = "OrderValue";
	public final static String PROJECT_BILL_AMOUNT = "BillAmount";
	public final static String PROJECT_INVOICE_AMOUNT = "InvoiceAmount";
	public final static String PROJECT_INVOICE_WO_REBATE = "InvoiceAmountWORebate";
	
	public final static String FIELD_NAME = "Name";
	public final static String FIELD_PLAN = "Plan";
	public final static String FIELD_ACT = "Actual";
	public final static String FIELD_BILLED = "Billed";
	public final static String FIELD_PLAN_BILL = "PlanBill";
	public final static String FIELD_CAN_BILL = "CanBill";
	
	public final static String FIELD_ALL_REPORT = "AllReport";
	public final static String FIELD_ALL_CHECK = "AllCheck";
	public final static String FIELD_ALL_BILL = "AllBill";
	
	/**
	 * Second set of the field names above, each with the suffix 2.
	 */
	public final static String FIELD_NAME2 = "Name2";
	public final static String FIELD_PLAN2 = "Plan2";
	public final static String FIELD_ACT2 = "Actual2";
	public final static String FIELD_BILLED2 = "Billed2";
	public final static String FIELD_PLAN_BILL2 = "PlanBill2";
	public final static String FIELD_CAN_BILL2 = "CanBill2";
	
	public final static String FIELD_TIME_GRID = "TimeGrid";
	public final static String FIELD_TRAVEL_GRID = "TravelGrid";
	public final static String FIELD_FIL_GRID = "FILGrid";
	public final static String FIELD_PAYMENT_GRID = "PaymGrid";
	public final static String FIELD_MANUAL_GRID = "ManualGrid";
	public final static String FIELD_REBATE_GRID = "RebateGrid";
	
	public final static String FIELD_SELECT = "Select";
	public final static String FIELD_POSITION = "Position";
	public final static String FIELD_DESCRIPTION = "Description";
	public final static String FIELD_NUMBER = "Number";
	public final static String FIELD_AMOUNT = "Amount";
	public final static String FIELD_PERCENT = "Percent";
	public final static String FIELD_COST = "Cost";
	
	public final static String PREFIX_PROCESS = "Process_";
	public final static String PREFIX_JOB = "Job_";
	public final static String PREFIX_COST = "Cost_";
	public final static String PREFIX_PAY_PLAN = "PayPlan_";
	public final static String PREFIX_MANUAL = "Manual_";
	public final static String PREFIX_REBATE = "Rebate_";
	
	public final static String KEY_ALL = "all";
	public final static String KEY_ALL_PRO = "allPro";
	
	/**
	 * EDIT_TIMEBIT is the document type and template name that
	 * BillingPreparationSelect.createTemplate registers when it is missing.
	 */
	public final static String EDIT_TIMEBIT = "EditTimeBit";
	public final static String EDIT_FIL = "EditForeignInvoiceLine";
	public final static String EDIT_TRAVEL = "EditTravel";
	public final static String BILLING_PREPARATION = "BillingPreparation";
	public final static String MANUAL_POSITION = "ManualPosition";
	public final static String REBATE_POSITION = "RebatePosition";
	
	/**
	 * ALL, the same text as KEY_ALL, is both the default and the empty-field fallback for the Time
	 * Checked and ToBeBilled filters in BillingPreparationSelect.
	 */
	public final static String ALL = "all";
	public final static String CHECKED = "checked";
	public final static String UNCHECKED = "unchecked";
	public final static String TO_BE_BILLED = "to be billed";
	public final static String NOT_TO_BE_BILLED = "not to be billed";
	
	/**
	 * DISPLAY_TIME is the selection form's default DisplayOption and its fallback when that field
	 * is empty.
	 */
	public final static String DISPLAY_TIME = "DisplayTime";
	public final static String DISPLAY_JOB = "DisplayJob";
}
