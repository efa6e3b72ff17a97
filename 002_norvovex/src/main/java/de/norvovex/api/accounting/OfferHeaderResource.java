/*
 * Maps the generic entity resource's offer header operations onto the backend. List, create, get,
 * update, delete, meta and local each make one matching backend call and return its reply as is,
 * and createBean yields an OfferHeaderBean.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class OfferHeaderResource
	extends EntityResource<OfferHeader> {

	@Override
	protected DynaBean createBean() {
		return new OfferHeaderBean();
	}
	
	@Override
	protected Reply<OfferHeader> list( ProjectileBackend backend ) {
		// The filter is constructed from this resource. The extra fields from getBsmExtraFields go
		// to list and get only.
		OfferHeaderFilter filter = new OfferHeaderFilter( this );
		return backend.listOfferHeaders( filter, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<OfferHeader> create(
		ProjectileBackend backend,
		Object entity
	){
		// ClassCastException follows if entity does not implement OfferHeader.
		return backend.createOfferHeader( (OfferHeader) entity );
	}
	
	@Override
	protected EntityReply<OfferHeader> get(
		ProjectileBackend backend,
		String id
	){
		return backend.getOfferHeader( id, getBsmExtraFields( this ) );
	}
	
	@Override
	protected EntityReply<OfferHeader> update(
		ProjectileBackend backend,
		String id,
		Object entity
	){
		return backend.updateOfferHeader( id, (OfferHeader) entity );
	}
	
	@Override
	protected Reply<?> delete( ProjectileBackend backend, String id ) {
		return backend.deleteOfferHeader( id );
	}
	
	@Override
	protected Reply<?> meta(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.metaOfferHeader( id, field );
	}
	
	@Override
	protected Reply<?> local(
		ProjectileBackend backend,
		String id,
		String field
	){
		return backend.localOfferHeader( id, field );
	}

}
