/*
 * Names the six data keys of a value added tax record; ValueAddedTaxImpl uses the same literals
 * directly, so a renamed key must change in both places.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Mehrwertsteuersatz mit Gültigkeitsdatum
 * 
 */
public
interface ValueAddedTaxFields
{

  public static final String FIELD_VALUE_ADDED_TAX = "ValueAddedTax";

  public static final String FIELD_DATE = "Date";

  public static final String FIELD_DESCRIPTION = "Description";

  public static final String FIELD_COUNTRY = "Country";

  public static final String FIELD_TAX_AMOUNT = "TaxAmount";

  public static final String FIELD_BILLEX_TAX_CODE = "BillexTaxCode";

}
