/*
 * String keys naming the data fields of a Cost entity, which CostImpl uses for every read and
 * write through its NamedDataSupport.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CostFields {

	/**
	 * The id field: CostImpl passes this key to its superclass and maps getId onto it.
	 */
	public static final String FIELD_COST = "Cost";

	public static final String FIELD_DESCRIPTION = "Description";

	public static final String FIELD_PARENT_COST = "ParentCost";

	public static final String FIELD_SUBCOSTS = "Subcosts";

	public static final String FIELD_DATEV_COST_ACCOUNT = "DatevCostAccount";

	public static final String FIELD_VALUE_ADDED_TAX = "ValueAddedTax";

	public static final String FIELD_BELONGS_TO_RECEIPT = "BelongsToReceipt";

	public static final String FIELD_BELONGS_TO_DRIVE = "BelongsToDrive";

	public static final String FIELD_BELONGS_TO_TRAVEL = "BelongsToTravel";

	public static final String FIELD_NOTE = "Note";

}
