/*
 * Collects property key strings as interface constants, which any implementing class can use
 * unqualified.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ReleaseVersionFields {

	String FIELD_ID = "Id";
	String FIELD_RELEASE_HEAD = "ReleaseHead";
	String FIELD_NAME = "Name";
	String FIELD_DESCRIPTION = "Description";
	String FIELD_VERSION_NUMBER = "VersionNumber";
	String FIELD_VERSION_DATE = "VersionDate";
	String FIELD_VALID_FROM = "ValidFrom";
	String FIELD_VALID_TO = "ValidTo";

	String FIELD_INSTALLATION_DATE = "InstallationDate";
	String FIELD_INSTALLATION_BY = "InstallationBy";
	String FIELD_INSTALLATION_TYPE = "InstallationType";

	String FIELD_LICENCE_AMOUNT = "LicenceAmount";
	String FIELD_LICENCE_BEGIN = "LicenceBegin";
	String FIELD_LICENCE_END = "LicenceEnd";

	/**
	 * ReleaseIndex, Patch and Rules have no counterpart among ReleaseHeadImpl's keys, while
	 * Projects, Jobs, Include and Exclude match them letter for letter.
	 */
	String FIELD_RELEASE_INDEX = "ReleaseIndex";
	String FIELD_PATCH = "Patch";
	String FIELD_RULES = "Rules";
	String FIELD_PROJECTS = "Projects";
	String FIELD_JOBS = "Jobs";
	String FIELD_INCLUDE = "Include";
	String FIELD_EXCLUDE = "Exclude";

	String FIELD_MODULE_VERSIONS = "ModuleVersions";

}
