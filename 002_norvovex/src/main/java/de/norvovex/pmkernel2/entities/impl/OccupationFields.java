/*
 * Names the eight data keys of an Occupation as string constants; OccupationImpl passes these same
 * string values as literals to its data object.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 *
 * Fields for Occupation
 */
public interface OccupationFields {

    String FIELD_OCCUPATION = "Occupation";
    String FIELD_DESCRIPTION = "Description";
    String FIELD_HOURLY_PRICE = "HourlyPrice";
    String FIELD_HOURLY_PRICE_INTERNAL = "HourlyPriceInternal";
    String FIELD_HOURLY_PRICE_PRODUCTION = "HourlyPriceProduction";
    String FIELD_PARENT_OCCUPATION = "ParentOccupation";
    String FIELD_SUB_OCCUPATIONS = "SubOccupations";
    String FIELD_NOTE = "Note";

}
