package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TodoResource extends EntityResource<Todo> {


	@Override
	protected DynaBean createBean() {

		return new TodoBean();
	}


	@Override
	protected Reply<Todo> list( ProjectileBackend backend ) {

		TodoFilter filter = new TodoFilter( this );
		return backend.listTodos( filter, getBsmExtraFields( this ) );
	}


	@Override
	protected EntityReply<Todo> create( ProjectileBackend backend, Object bean ) {

		// Creation returns null and never calls the backend.
		return null;
	}


	@Override
	protected EntityReply<Todo> get( ProjectileBackend backend, String id ) {

		return backend.getTodo( id, getBsmExtraFields( this ) );
	}


	@Override
	protected Reply<Todo> update( ProjectileBackend backend, String id, Object bean ) {

		return backend.updateTodo( id, (Todo) bean );
	}


	@Override
	protected Reply<? extends Object> delete( ProjectileBackend backend, String id ) {

		// Deletion returns null and never calls the backend.
		return null;
	}


	@Override
	protected Reply<? extends Object> meta( ProjectileBackend backend, String property, String type ) {

		return backend.metaTodo( property, type );
	}


	@Override
	protected Reply<? extends Object> local( ProjectileBackend backend, String property, String type ) {

		return backend.localTodo( property, type );
	}

}
