/*
 * Restlet application whose whole setup comes from a new ProjectileAppConfig given to the base
 * class.
 */
package de.norvovex.api.rest;

import com.cyteto.v20.rest.restlet.BaseRestletApplication;

/**
 * The Restlet application.
 */
public class ProjectileRestletApplication extends BaseRestletApplication {

	public ProjectileRestletApplication() throws SecurityException, NoSuchMethodException {
		super(new ProjectileAppConfig());
	}

}
