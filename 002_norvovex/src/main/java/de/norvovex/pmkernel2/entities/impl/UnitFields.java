/*
 * Declares the string keys under which a unit's properties, such as its description, managers,
 * members, parent unit, subunits and note, are stored.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface UnitFields {
    public static final String FIELD_UNIT = "Unit";

    public static final String FIELD_DESCRIPTION = "Description";

    public static final String FIELD_UNIT_MANAGERS = "UnitManagers";

    public static final String FIELD_UNIT_MEMBERS = "UnitMembers";

    public static final String FIELD_PARENT_UNIT = "ParentUnit";

    public static final String FIELD_SUBUNITS = "Subunits";

    public static final String FIELD_NOTE = "Note";

}
