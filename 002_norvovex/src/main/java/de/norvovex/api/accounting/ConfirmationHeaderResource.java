/*
 * Binds confirmation headers to the generic entity resource. Each overridden operation forwards
 * its arguments to the matching backend call and returns that call's reply unchanged, and
 * createBean supplies the bean type for this entity.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ConfirmationHeaderResource
	extends EntityResource<ConfirmationHeader> {

	@Override
	protected DynaBean createBean() {
		// Returns a new instance on each call; only the static rename and retype maps are shared
		// between those instances.
		return new ConfirmationHeaderBean();
	}
	
	@Override
	protected Reply<ConfirmationHeader> list( ProjectileBackend backend ) {
		// The filter is built from this resource. List and get are the only operations here that
		// also pass the extra fields.
		ConfirmationHeaderFilter filter = new ConfirmationHeaderFilter( this );
		return backend.listConfirmationHeaders( filter, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<ConfirmationHeader> create(
		ProjectileBackend backend,
		Object entity
	){
		// The cast throws ClassCastException unless entity implements ConfirmationHeader, as a
		// ConfirmationHeaderBean from createBean does.
		return backend.createConfirmationHeader( (ConfirmationHeader) entity );
	}
	
	@Override
	protected EntityReply<ConfirmationHeader> get(
		ProjectileBackend backend,
		String id
	){
		return backend.getConfirmationHeader( id, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<ConfirmationHeader> update(
		ProjectileBackend backend,
		String id,
		Object entity
	){
		return backend.updateConfirmationHeader( id, (ConfirmationHeader) entity );
	}
	
	@Override
	protected Reply<?> delete( ProjectileBackend backend, String id ) {
		return backend.deleteConfirmationHeader( id );
	}
	
	@Override
	protected Reply<?> meta(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.metaConfirmationHeader( id, field );
	}
	
	@Override
	protected Reply<?> local(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.localConfirmationHeader( id, field );
	}

}
