package de.norvovex.pmkernel;

/**
 * Provides a method to find entities. It is an interface so
 * it can be implemented by a business layer which in terum
 * calls the DAO-layer
 */
public interface EntityFinder {

    
    /**
     * Find entity of an entity type.
     * 
     * @param entityType is the entity type. 
     * @param id is the id of the entity to find.
     * @return the found entity or null, if no such entity was found.
     */
    public Entity find( EntityType entityType, String id );
    
    
    /**
     * Find entity from an entity address.
     * 
     * @param address is the entity address.
     * @return the found entity or null, if no such entity was found.
     */
    public Entity find( EntityAddress address );
    
}
