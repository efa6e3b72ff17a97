package de.norvovex.pmkernel;

/**
 * Createds Entitys of various types. This interface
 * is supposed to be implemented be a client for the
 * core. It allows the core to create new entities
 * while remaining vendor neutral.
 */
public interface EntityFactory {

	
	/**
	 * Create an entity
	 * 
	 * @param entityType is the type of entity to create.
	 * 
	 * @return a new entity of entityType.
	 */
	public abstract Entity create( EntityType entityType );
}
