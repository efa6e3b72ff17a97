/*
 * String keys naming the data fields of a currency entity, in the same capitalised form as the
 * keys in CostFields.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CurrencyFields {

	public static final String FIELD_CURRENCY = "Currency";

	public static final String FIELD_DESCRIPTION = "Description";

	public static final String FIELD_COUNTRY = "Country";

	public static final String FIELD_EURO = "Euro";

	public static final String FIELD_CURRENCY_PRECISION = "CurrencyPrecision";

	public static final String FIELD_PRINT_CONSTANT = "PrintConstant";

}
