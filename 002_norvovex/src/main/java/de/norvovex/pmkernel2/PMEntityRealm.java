package de.norvovex.pmkernel2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * Realms are, from the application point of view, "the instance" of an application. Several
 * realms can be used to separate e.g. production and some kind of demo. Here, a realm
 * defines a separate container of entities, therefore a separate context with its own object
 * system.
 */
public class PMEntityRealm extends AbstractEntityRealm implements ApplicationComponent {

	/**
	 * One realm per application instance, bound to the given world.
	 */
	public PMEntityRealm( Application app, RealmWorld realmWorld ) {

		// Entities of this realm live in the application's default datastore and are typed with
		// the ACTION realm type.
		super( app.getDefaultDatastore(), realmWorld, PMKernelEntityRealmType.ACTION );

	}

}
