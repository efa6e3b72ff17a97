/*
 * Exposes tracking restrictions with a reduced set of operations: list filters through a
 * TrackingRestrictionFilter built from this request, and create hands the bean, cast to
 * TrackingRestriction, to the backend. Single-item get, update and delete answer with
 * Reply.unsupported(), and meta and local return new reply objects without consulting the backend.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TrackingRestrictionResource extends EntityResource<TrackingRestriction> {


	@Override
	protected DynaBean createBean() {

		return new TrackingRestrictionBean();
	}


	@Override
	protected Reply<TrackingRestriction> list( ProjectileBackend backend ) {

		TrackingRestrictionFilter filter = new TrackingRestrictionFilter( this );
		// Extra fields from getBsmExtraFields are passed along here and not on create.
		return backend.listTrackingRestrictions( filter, getBsmExtraFields( this ) );
	}


	@Override
	protected Reply<TrackingRestriction> get( ProjectileBackend backend, String id ) {

		return Reply.unsupported();
	}


	@Override
	protected Reply<TrackingRestriction> update( ProjectileBackend backend, String id, Object bean ) {

		return Reply.unsupported();
	}


	@Override
	protected Reply<? extends Object> delete( ProjectileBackend backend, String id ) {

		return Reply.unsupported();
	}


	@Override
	protected Reply<TrackingRestriction> create( ProjectileBackend backend, Object bean ) {

		return backend.createTrackingRestriction( (TrackingRestriction) bean );
	}


	@Override
	protected Reply<? extends Object> meta( ProjectileBackend backend, String property, String type ) {

		// Built fresh per call; property and type are ignored.
		return new MetaReply();
	}


	@Override
	protected Reply<? extends Object> local( ProjectileBackend backend, String property, String type ) {

		return new LocalReply();
	}

}
