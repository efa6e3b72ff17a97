/*
 * Holds the transition workflow values from ProjectWorkflowConfig as an application collection
 * named "TransitionWorkflows"; the constructor fills it and reload refills it.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.document.Value;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection with Transition Workflows
 */
public class TransitionWorkflows extends SimpleApplicationCollection
	implements ApplicationComponent
{

	public final static String COLLECTION_NAME = "TransitionWorkflows";


	protected Application application;


	public TransitionWorkflows( Application application )
	{
		super( application.getCollectionManager(), COLLECTION_NAME );
		this.application = application;
		reload();
	}


	public void reload()
	{
		// Cleared first so repeated reloads do not pile up entries; a null config list leaves the
		// collection empty.
		clear();

		ProjectWorkflowConfig projectWorkflowConfig =
			application.getComponentOfType( ProjectWorkflowConfig.class );

		Collection tws = projectWorkflowConfig.getTransitionWorkflows();
		if ( tws != null )
		{
			Iterator iterator = tws.iterator();
			while ( iterator.hasNext() )
			{
				add( (Value) iterator.next() );
			}
		}
	}


}
