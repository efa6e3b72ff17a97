/*
 * String constants for the field names of a release head, thirteen in all from Id to Versions, so
 * code that reads or writes these fields can share one spelling instead of repeating literals.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ReleaseHeadFields {

	String FIELD_ID = "Id";
	String FIELD_NAME = "Name";
	String FIELD_DESCRIPTION = "Description";
	String FIELD_CUSTOMER = "Customer";
	String FIELD_PARENT = "Parent";
	String FIELD_INCLUDE = "Include";
	String FIELD_EXCLUDE = "Exclude";
	String FIELD_SUB_RELEASES = "SubReleases";
	String FIELD_OPERATING_SYSTEM = "OperatingSystem";
	String FIELD_DATABASE = "Database";
	String FIELD_PROJECTS = "Projects";
	String FIELD_JOBS = "Jobs";
	String FIELD_VERSIONS = "Versions";	

}
