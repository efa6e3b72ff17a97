/*
 * Collects the string keys for a project's properties: its numbering, people, planned dates and
 * times, costs, billing amounts, categories and scheduling flags. As interface fields they are
 * implicitly public, static and final. Each value is the constant's name without the FIELD_
 * prefix, in mixed case and spelled exactly as written.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProjectFields {

    /**
     * These are compile-time constants, so their values are inlined into the classes that use
     * them. A changed value takes effect only in code that is recompiled against this interface.
     */
    String FIELD_PROJECT = "Project";
    String FIELD_NUMBER = "Number";
    String FIELD_DESCRIPTION = "Description";
    String FIELD_PARENT_PROJECT = "ParentProject";
    String FIELD_SUBPROJECTS = "Subprojects";
    String FIELD_EXTERNAL = "External";
    String FIELD_CUSTOMER = "Customer";
    String FIELD_CONTACT = "Contact";
    String FIELD_PROJECT_MANAGERS = "ProjectManagers";
    String FIELD_PROJECT_TEAM = "ProjectTeam";
    String FIELD_RESPONSIBLE = "Responsible";
    String FIELD_PROJECT_BEGIN_DATE_PLANNING = "ProjectBeginDatePlanning";
    String FIELD_PROJECT_END_DATE_PLANNING = "ProjectEndDatePlanning";
    String FIELD_PROJECT_TIME_PLANNING = "ProjectTimePlanning";
    String FIELD_ACTUAL_TIME = "ActualTime";
    String FIELD_ACTIVE = "Active";
    String FIELD_LAST_ACTIVITY_CHANGE = "LastActivityChange";
    String FIELD_UNIT = "Unit";
    String FIELD_PRIORITY = "Priority";
    String FIELD_PROCESSES = "Processes";
    String FIELD_JOBS = "Jobs";
    String FIELD_RESOURCES = "Resources";
    String FIELD_MILESTONES = "Milestones";
    String FIELD_STATES = "States";
    String FIELD_CURRENCY = "Currency";
    String FIELD_RATE = "Rate";
    String FIELD_HOURLY_PRICE = "HourlyPrice";
    String FIELD_TRADE_DISCOUNT = "TradeDiscount";
    String FIELD_BUDGETS = "Budgets";
    /**
     * The value is spelled "TypeCommision", with one s in both the constant name and its value, so
     * any code matching the key as a string must use that spelling.
     */
    String FIELD_TYPE_COMMISION = "TypeCommision";
    String FIELD_BUDGET = "Budget";
    String FIELD_FIX_PRICE_SHARE = "FixPriceShare";
    String FIELD_PROJECT_BUDGET = "ProjectBudget";
    String FIELD_PROJECT_WORK_COST = "ProjectWorkCost";
    String FIELD_PROJECT_MISC_COST = "ProjectMiscCost";
    String FIELD_PROJECT_COST_PLANNING = "ProjectCostPlanning";
    String FIELD_CURRENT_OFFER_AMOUNT_NETTO = "CurrentOfferAmountNetto";
    String FIELD_CURRENT_OFFER_AMOUNT_BRUTTO = "CurrentOfferAmountBrutto";
    String FIELD_CURRENT_INVOICE_AMOUNT_NETTO = "CurrentInvoiceAmountNetto";
    String FIELD_CURRENT_INVOICE_AMOUNT_BRUTTO = "CurrentInvoiceAmountBrutto";
    String FIELD_ACTUAL_COST = "ActualCost";
    String FIELD_DIFF_PLAN_ACTUAL = "DiffPlanActual";
    String FIELD_COST_CENTER = "CostCenter";
    String FIELD_COST_UNIT = "CostUnit";
    String FIELD_ORDER_NUMBER = "OrderNumber";
    String FIELD_INVOICE_RECIPIENTS = "InvoiceRecipients";
    String FIELD_PROBABILITY = "Probability";
    String FIELD_CATEGORY = "Category";
    /**
     * The five category keys are separate properties, and the first has no number suffix.
     */
    String FIELD_CATEGORY2 = "Category2";
    String FIELD_CATEGORY3 = "Category3";
    String FIELD_CATEGORY4 = "Category4";
    String FIELD_CATEGORY5 = "Category5";
    String FIELD_TOP_PROJECT = "TopProject";
    String FIELD_BILLED_TIME = "BilledTime";
    String FIELD_TIME_TO_COMPLETION = "TimeToCompletion";
    String FIELD_LINK = "Link";
    String FIELD_NOTE = "Note";
    String FIELD_FIXED = "Fixed";
    String FIELD_MSPROJECT_ID = "MSProjectId";

    /**
     * These two keys, like the two after the next blank line, sit apart from the main list but are
     * ordinary constants just like the others.
     */
    String FIELD_MSPROJECT_DURATION = "MSProjectDuration";
    String FIELD_SORT_INDEX = "SortIndex";

    String FIELD_PREVENT_PROJECT_PLANNING = "PreventProjectPlanning";
    String FIELD_FLAT_PROJECT_ACCESS = "FlatProjectAccess";
    

}
