/*
 * Names the string keys under which a module version's properties are stored. Each value equals
 * the literal key that ModuleVersionImpl passes to its data store, so the two must change
 * together.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ModuleVersionFields {

    String FIELD_ID = "Id";
    String FIELD_MODULE_HEAD = "ModuleHead";
    String FIELD_NAME = "Name";
    String FIELD_VERSION_NUMBER = "VersionNumber";
    String FIELD_VERSION_DATE = "VersionDate";
    String FIELD_RELEASE_DATE = "ReleaseDate";
    String FIELD_DESCRIPTION = "Description";
    String FIELD_VERSION_STATE = "VersionState";
    String FIELD_VALID_FROM = "ValidFrom";
    String FIELD_VALID_TO = "ValidTo";
    String FIELD_RELEASE_INDEX = "ReleaseIndex";
    String FIELD_PATCH = "Patch";
    String FIELD_RULES = "Rules";
    String FIELD_NUMBER_OF_FILES = "NumberOfFiles";
    String FIELD_NOTE = "Note";

}
