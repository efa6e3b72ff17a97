/*
 * Field-name constants for a direct cost record; each value equals the literal key that
 * DirectCostImpl passes to its data holder for the matching property.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface DirectCostFields {

	String FIELD_DIRECT_COST = "DirectCost";
	String FIELD_DESCRIPTION = "Description";
	String FIELD_EMPLOYEE = "Employee";
	String FIELD_PROJECT = "Project";
	String FIELD_DATE = "Date";
	String FIELD_CURRENCY = "Currency";
	String FIELD_RATE = "Rate";
	String FIELD_COST = "Cost";
	String FIELD_AMOUNT = "Amount";
	String FIELD_VALUE_ADDED_TAX = "ValueAddedTax";
	String FIELD_AMOUNT_TOTAL = "AmountTotal";
	String FIELD_NOTE = "Note";
	String FIELD_CASH_UP = "CashUp";

}
