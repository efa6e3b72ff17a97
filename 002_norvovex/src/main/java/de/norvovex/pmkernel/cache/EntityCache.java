/*
 * Holds entities in a SoftHashMap keyed by an EntityAddress built from each entity itself; get and
 * put are synchronized, size is not.
 */
package de.norvovex.pmkernel.cache;

import com.cyteto.v20.util.collections.SoftHashMap;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;

import java.util.Map;

public class EntityCache {

    Map<EntityAddress,Entity> cache = new SoftHashMap<EntityAddress,Entity>();
    
    public synchronized Entity get( EntityAddress adr ) {
        return cache.get( adr );
    }
    
    public synchronized void put( Entity entity ) {
        EntityAddress adr = new EntityAddress( entity );
        cache.put( adr, entity );
    }
    
    public int size() {
        return cache.size();
    }
}
