/*
 * Routes the generic entity resource's operations for offer lines to the backend, one call each,
 * and returns the backend's reply unchanged. createBean gives the resource an OfferLineBean to
 * work with.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class OfferLineResource
	extends EntityResource<OfferLine> {

	@Override
	protected DynaBean createBean() {
		return new OfferLineBean();
	}
	
	@Override
	protected Reply<OfferLine> list( ProjectileBackend backend ) {
		// Built from this resource. List and get send the extra fields, while create, update and
		// delete do not.
		OfferLineFilter filter = new OfferLineFilter( this );
		return backend.listOfferLines( filter, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<OfferLine> create(
		ProjectileBackend backend,
		Object entity
	){
		return backend.createOfferLine( (OfferLine) entity );
	}
	
	@Override
	protected EntityReply<OfferLine> get(
		ProjectileBackend backend,
		String id
	){
		return backend.getOfferLine( id, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<OfferLine> update(
		ProjectileBackend backend,
		String id,
		Object entity
	){
		// The id is passed beside the entity, and the cast throws ClassCastException unless entity
		// implements OfferLine.
		return backend.updateOfferLine( id, (OfferLine) entity );
	}
	
	@Override
	protected Reply<?> delete( ProjectileBackend backend, String id ) {
		return backend.deleteOfferLine( id );
	}
	
	@Override
	protected Reply<?> meta(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.metaOfferLine( id, field );
	}
	
	@Override
	protected Reply<?> local(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.localOfferLine( id, field );
	}

}
