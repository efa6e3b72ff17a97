/*
 * Sends each entity operation to the matching forum-entry method of ProjectileBackend, and all
 * seven operations are supported. list and get also pass the extra fields for the request. create
 * and update cast the incoming entity to ForumEntry, and ForumEntryBean from createBean implements
 * that interface.
 */
package de.norvovex.api.forum;

import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class ForumEntryResource extends EntityResource< ForumEntry > {
	
	static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( ForumEntry.class );

	@Override
	protected Object createBean() {
		return new ForumEntryBean();
	}
	
	

	@Override
	protected Reply< ForumEntry > list( ProjectileBackend backend ) {
		// The filter reads this request's query parameters when it is built, so it is made fresh
		// on each call.
		ForumEntryFilter filter = new ForumEntryFilter( this );
		return backend.listForumEntries( filter, getBsmExtraFields( this ));
	}

	@Override
	protected Reply< ForumEntry > create( ProjectileBackend backend, 
			Object entity ) {
		
		// The cast throws ClassCastException if the entity is not a ForumEntry.
		return backend.createForumEntry( (ForumEntry)entity );
		
	}

	@Override
	protected Reply< ForumEntry> get( ProjectileBackend backend, 
			String id ) {
		
		return backend.getForumEntry( id, getBsmExtraFields( this ) );
		
	}

	@Override
	protected Reply< ForumEntry > update( ProjectileBackend backend, 
			String id, Object entity ) {
		
		return backend.updateForumEntry( id, (ForumEntry)entity );
		
	}

	@Override
	protected Reply< ? > delete( ProjectileBackend backend, 
			String id ) {
		
		// delete, meta and local return Reply<?>, so the backend's reply need not carry a
		// ForumEntry.
		return backend.deleteForumEntry( id );
		
	}

	@Override
	protected Reply< ? > meta( ProjectileBackend backend, 
			String id, String field ) {
		
		return backend.metaForumEntry( id, field );
		
	}

	@Override
	protected Reply< ? > local( ProjectileBackend backend, 
			String id, String field ) {

		return backend.localForumEntry( id, field );
		
	}

}
