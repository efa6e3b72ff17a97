package de.norvovex.api.rest;

/**
 * NEED_CREDENTIAL_PROPERTY is derived from the activation key: "bsm.rest.needCredential".
 */
public class ProjectileREST {

	/**
	 * System property that activates the REST API.
	 */
	public static final String SYSTEM_PROPERTY_FOR_ACTIVATION = "bsm.rest";

	/**
	 * System property controlling whether login credentials are required.
	 */
	public static final String NEED_CREDENTIAL_PROPERTY = SYSTEM_PROPERTY_FOR_ACTIVATION + ".needCredential";

}
