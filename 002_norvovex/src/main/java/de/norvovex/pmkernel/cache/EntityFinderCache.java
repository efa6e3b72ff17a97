/*
 * Application component that maps a datastore id plus an EntityType to one Entity, using a private
 * SimpleCompoundKey subclass as the key. A put replaces any earlier entity for the same pair, and
 * get returns null on a miss. The map is a plain HashMap without synchronization.
 */
package de.norvovex.pmkernel.cache;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

import java.util.HashMap;
import java.util.Map;

public class EntityFinderCache implements ApplicationComponent {

    private Map<Key, Entity> cache = new HashMap<Key, Entity>();
    
    public EntityFinderCache() {
        super();
    }
    
    public Entity get( String datastoreId, EntityType et ) {
        return cache.get( new Key( datastoreId, et ) );
    }
    
    public void put( String datastoreId, EntityType et, Entity finder ) {
        cache.put( new Key( datastoreId, et ), finder );
    }

    private class Key extends SimpleCompoundKey {
        
        private static final long serialVersionUID = 1L;

        public Key( String datastoreId, EntityType et ) {
            super( datastoreId, et );
        }
    }
}
