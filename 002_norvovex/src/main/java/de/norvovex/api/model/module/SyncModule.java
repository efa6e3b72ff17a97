/*
 * Builds the "Sync" module with a single entity descriptor for SyncInfo. It is bound to
 * ProjectileBackend with its filter and resource classes, all five flags true and the name
 * "SyncInfo".
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.sync.SyncInfo;
import de.norvovex.api.sync.SyncInfoFilter;
import de.norvovex.api.sync.SyncInfoResource;

public class SyncModule extends Module {
	
	public SyncModule () throws SecurityException, NoSuchMethodException {
		super ();
		name = "Sync";
		
		entities.add ( new Entity ( ProjectileBackend.class, SyncInfo.class, SyncInfoFilter.class, SyncInfoResource.class, true, true, true, true, true, "SyncInfo" ) );
	}

}
