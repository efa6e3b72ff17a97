/*
 * Exposes topics through the shared entity resource. Only list and get reach ProjectileBackend:
 * list builds a TopicFilter from the request's query, and both pass the request's extra fields.
 * Create, update, delete, meta and local answer with an unsupported reply.
 */
package de.norvovex.api.forum;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class TopicResource extends EntityResource< Topic > {
	
	/**
	 * Built once at class load, from the properties that commons-beanutils finds on the Topic
	 * interface.
	 */
	static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( Topic.class );

	@Override
	protected Object createBean() {
		return new TopicBean();
	}
	
	

	@Override
	protected Reply< Topic > list( ProjectileBackend backend ) {
		// Made for each call, because the filter reads this request's query when it is built.
		TopicFilter filter = new TopicFilter( this );
		return backend.listTopics( filter, getBsmExtraFields( this ));
	}

	@Override
	protected Reply< Topic > create( ProjectileBackend backend, 
			Object entity ) {
		
		// Wrapping Reply.unsupported() in an EntityReply gives the Reply<Topic> type; the four
		// refused operations below return the same.
		return new EntityReply<>(Reply.unsupported());
		
	}

	@Override
	protected Reply< Topic> get( ProjectileBackend backend, 
			String id ) {
		
		// Returns the backend's reply for the id unchanged, with the extra fields for this
		// request.
		return backend.getTopic( id, getBsmExtraFields( this ) );
		
	}

	@Override
	protected Reply< Topic > update( ProjectileBackend backend, 
			String id, Object entity ) {
		
		return new EntityReply<>(Reply.unsupported());
		
	}

	@Override
	protected Reply< Topic > delete( ProjectileBackend backend, 
			String id ) {
		
		return new EntityReply<>(Reply.unsupported());
		
	}

	@Override
	protected Reply< Topic > meta( ProjectileBackend backend, 
			String id, String field ) {
		
		return new EntityReply<>(Reply.unsupported());
		
	}

	@Override
	protected Reply< Topic > local( ProjectileBackend backend, 
			String id, String field ) {

		return new EntityReply<>(Reply.unsupported());
		
	}

}
