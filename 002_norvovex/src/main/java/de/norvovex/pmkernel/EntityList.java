package de.norvovex.pmkernel;

import java.util.List;

/**
 * A List of entities with lookup by id.
 */
public interface EntityList<E extends Entity> extends List<E> {

	
	public abstract E getEntity( int index );

	/**
	 * This is an overload of List.addAll that takes another EntityList.
	 */
	public abstract void addAll( EntityList<E> espList );

	/**
	 * Find an entity by id
	 * 
	 * @param id
	 * @return the entity or null 
	 */
	public abstract E find( String id );
	
}
