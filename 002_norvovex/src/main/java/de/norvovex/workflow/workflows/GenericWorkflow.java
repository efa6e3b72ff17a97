/*
 * Exposes the library's generic workflow in this package, passing the application straight to its
 * constructor.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;

/**
 * Generic workflow, customized for Projectile.
 */
public class GenericWorkflow extends com.cyteto.v20.workflow.base.GenericWorkflow
{
	public GenericWorkflow( Application application )
	{
		super( application );
	}
}
