/*
 * Connects confirmation lines to the generic entity resource. Each operation becomes one backend
 * call for lines, and its reply is passed straight back; createBean names ConfirmationLineBean as
 * the bean for this entity.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ConfirmationLineResource
	extends EntityResource<ConfirmationLine> {

	@Override
	protected DynaBean createBean() {
		return new ConfirmationLineBean();
	}
	
	@Override
	protected Reply<ConfirmationLine> list( ProjectileBackend backend ) {
		// Filter and extra fields both come from this resource; create, update and delete pass no
		// extra fields.
		ConfirmationLineFilter filter = new ConfirmationLineFilter( this );
		return backend.listConfirmationLines( filter, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<ConfirmationLine> create(
		ProjectileBackend backend,
		Object entity
	){
		return backend.createConfirmationLine( (ConfirmationLine) entity );
	}
	
	@Override
	protected EntityReply<ConfirmationLine> get(
		ProjectileBackend backend,
		String id
	){
		return backend.getConfirmationLine( id, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<ConfirmationLine> update(
		ProjectileBackend backend,
		String id,
		Object entity
	){
		// Throws ClassCastException unless entity implements ConfirmationLine. The id travels to
		// the backend separately from the entity.
		return backend.updateConfirmationLine( id, (ConfirmationLine) entity );
	}
	
	@Override
	protected Reply<?> delete( ProjectileBackend backend, String id ) {
		return backend.deleteConfirmationLine( id );
	}
	
	@Override
	protected Reply<?> meta(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.metaConfirmationLine( id, field );
	}
	
	@Override
	protected Reply<?> local(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.localConfirmationLine( id, field );
	}

}
