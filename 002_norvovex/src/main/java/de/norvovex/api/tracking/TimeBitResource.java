/*
 * Routes the generic EntityResource operations for time entries to the backend's time-bit calls,
 * with createBean supplying a TimeBitBean. list builds its criteria with
 * TimeBitFilter.fromResource from this request, and list and get hand the backend the extra fields
 * from getBsmExtraFields; create and update cast the incoming bean to TimeBit.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TimeBitResource extends EntityResource<TimeBit> {


	@Override
	protected DynaBean createBean() {

		return new TimeBitBean();
	}


	@Override
	protected Reply<TimeBit> list( ProjectileBackend backend ) {

		// fromResource throws a RuntimeException on an unparsable date, so such a request fails
		// before the backend is called.
		TimeBitFilter filter = TimeBitFilter.fromResource( this );
		return backend.listTimeBits( filter, getBsmExtraFields( this ) );
	}


	@Override
	protected Reply<TimeBit> get( ProjectileBackend backend, String id ) {

		return backend.getTimeBit( id, getBsmExtraFields( this ) );
	}


	@Override
	protected Reply<TimeBit> update( ProjectileBackend backend, String id, Object bean ) {

		return backend.updateTimeBit( id, (TimeBit) bean );
	}


	@Override
	protected Reply<? extends Object> delete( ProjectileBackend backend, String id ) {

		return backend.deleteTimeBit( id );
	}


	@Override
	protected Reply<TimeBit> create( ProjectileBackend backend, Object bean ) {

		return backend.createTimeBit( (TimeBit) bean );
	}


	@Override
	protected Reply<? extends Object> meta( ProjectileBackend backend, String property, String type ) {

		return backend.metaTimeBit( property, type );
	}


	@Override
	protected Reply<? extends Object> local( ProjectileBackend backend, String property, String type ) {

		return backend.localTimeBit( property, type );
	}

}
