/*
 * Exposes conversations through the shared entity resource, but only a read by id reaches the
 * backend. Listing, creating, updating, deleting and the meta and local requests all answer with
 * an unsupported reply. createBean supplies a plain Conversation instance as the bean for this
 * resource.
 */
package de.norvovex.api.forum;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class ConversationResource extends EntityResource< Conversation > {
	
	/**
	 * Built once when the class loads, from the bean properties that commons-beanutils finds on
	 * Conversation by introspection.
	 */
	static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( Conversation.class );

	@Override
	protected Object createBean() {
		return new Conversation();
	}
	
	

	@Override
	protected Reply< Conversation > list( ProjectileBackend backend ) {
		// Wrapping Reply.unsupported() in a new EntityReply gives the Reply<Conversation> type
		// that the override needs; the other refused operations below do the same.
		return new EntityReply<>( Reply.unsupported() );
	}

	@Override
	protected Reply< Conversation > create( ProjectileBackend backend, 
			Object entity ) {
		
		return new EntityReply<>( Reply.unsupported() );
		
	}

	@Override
	protected Reply< Conversation> get( ProjectileBackend backend, 
			String id ) {
		
		// Passes the id, plus the extra fields that getBsmExtraFields works out for this request,
		// and returns the backend's reply unchanged.
		return backend.getConversation( id, getBsmExtraFields( this ) );
		
	}

	@Override
	protected Reply< Conversation > update( ProjectileBackend backend, 
			String id, Object entity ) {
		
		return new EntityReply<>( Reply.unsupported() );
		
	}

	@Override
	protected Reply< Conversation > delete( ProjectileBackend backend, 
			String id ) {
		
		return new EntityReply<>( Reply.unsupported() );
		
	}

	@Override
	protected Reply< Conversation > meta( ProjectileBackend backend, 
			String id, String field ) {
		
		return new EntityReply<>( Reply.unsupported() );
		
	}

	@Override
	protected Reply< Conversation > local( ProjectileBackend backend, 
			String id, String field ) {

		return new EntityReply<>( Reply.unsupported() );
		
	}

}
