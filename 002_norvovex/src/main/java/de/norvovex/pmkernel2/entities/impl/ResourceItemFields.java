/*
 * Holds the string names of the sixteen fields a resource item keeps, from Resource through Note.
 * ResourceItemImpl implements this interface and passes these constants to its data store to read
 * and write each field.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ResourceItemFields {

  String FIELD_RESOURCE = "Resource";

  String FIELD_DESCRIPTION = "Description";

  String FIELD_AMOUNT = "Amount";

  String FIELD_ENTITY = "Entity";

  String FIELD_TYPE = "Type";

  String FIELD_OCCUPATION = "Occupation";

  String FIELD_PRICE_INTERNAL = "PriceInternal";

  String FIELD_PRICE_EXTERNAL = "PriceExternal";

  String FIELD_START = "Start";

  String FIELD_END = "End";

  String FIELD_RESPONSIBLE = "Responsible";

  String FIELD_FILIALE = "Filiale";

  String FIELD_UNIT = "Unit";

  String FIELD_EMPLOYEES = "Employees";

  String FIELD_OVERLAP = "Overlap";

  String FIELD_NOTE = "Note";
}
