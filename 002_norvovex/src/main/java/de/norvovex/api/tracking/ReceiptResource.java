/*
 * Connects the generic EntityResource operations for receipts to the backend: createBean supplies
 * a ReceiptBean, and list, create, get, update, delete, meta and local each forward to the
 * matching backend receipt call. list and get also pass the extra fields obtained from
 * getBsmExtraFields for this request, while create and update cast the incoming bean to Receipt.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ReceiptResource extends EntityResource<Receipt> {


	@Override
	protected DynaBean createBean() {

		return new ReceiptBean();
	}


	@Override
	protected Reply<Receipt> list( ProjectileBackend backend ) {

		// list takes no criteria of its own; everything the backend filters on comes from the
		// ReceiptFilter built around this resource.
		ReceiptFilter filter = new ReceiptFilter( this );
		return backend.listReceipts( filter, getBsmExtraFields( this ) );
	}


	@Override
	protected EntityReply<Receipt> create( ProjectileBackend backend, Object bean ) {

		return backend.createReceipt( (Receipt) bean );
	}


	@Override
	protected EntityReply<Receipt> get( ProjectileBackend backend, String id ) {

		return backend.getReceipt( id, getBsmExtraFields( this ) );
	}


	@Override
	protected EntityReply<Receipt> update( ProjectileBackend backend, String id, Object bean ) {

		return backend.updateReceipt( id, (Receipt) bean );
	}


	@Override
	protected Reply<? extends Object> delete( ProjectileBackend backend, String id ) {

		return backend.deleteReceipt( id );
	}


	@Override
	protected Reply<? extends Object> meta( ProjectileBackend backend, String property, String type ) {

		return backend.metaReceipt( property, type );
	}


	@Override
	protected Reply<? extends Object> local( ProjectileBackend backend, String property, String type ) {

		return backend.localReceipt( property, type );
	}

}
