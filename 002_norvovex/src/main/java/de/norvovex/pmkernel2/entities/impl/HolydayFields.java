/*
 * Holds six constant key strings naming entries, shared by any class that implements or references
 * this interface.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface HolydayFields {

  String FIELD_DATE_BEGIN = "DateBegin";
  String FIELD_FILIALE = "Filiale";
  String FIELD_DESCRIPTION = "Description";
  String FIELD_DATE_END = "DateEnd";
  String FIELD_HALF_DAY = "HalfDay";
  String FIELD_NOTE = "Note";

}
