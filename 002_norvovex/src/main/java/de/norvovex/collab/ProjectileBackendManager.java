/*
 * Hands out one CalendarBackend per client id and user id pair, caching each in a
 * MemorySensitiveCache. On a cache miss, a new ProjectileCalendarBackend is built with the
 * client's current CaldavConfig and stored. reload clears the cache, so later calls build fresh
 * backends with freshly fetched configs.
 */
package de.norvovex.collab;

import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.Cache;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.CalendarBackend;
import com.cyteto.v20.collab.caldav.CaldavConfig;

import de.norvovex.collab.caldav.ProjectileCalendarBackend;

public class ProjectileBackendManager
implements BackendManager, ServerComponent {

	
	private Cache<UserId,CalendarBackend> backends
			= new MemorySensitiveCache<UserId,CalendarBackend>();

	@Override
	public void reload() {
		backends.clear();
	}
	
	

	@Override
	public CalendarBackend getCalendarBackend ( String clientId, int userId ) {
		
		UserId key = new UserId ( clientId, userId );
		
		CalendarBackend backend = backends.get ( key );
		
		if ( backend == null ) {
			
			CaldavConfig caldavConfig = CaldavConfig.getInstance ( clientId );
			backend = new ProjectileCalendarBackend ( clientId, userId, caldavConfig );
			
			backends.put ( key, backend );
			
		}
		
		return backend;
		
	}

}
