/*
 * Holds the four string keys that ProductionUnitImpl uses to read and write its data.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProductionUnitFields {
	
	public String FIELD_ID = "Id";
	public String FIELD_NAME = "Name";
	public String FIELD_DESCRIPTION = "Description";
	public String FIELD_REQUIREMENTS = "Requirements";
	
}
