package com.cyteto.excomm.sync;

import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.WestItem;

/**
 * Exchange item management interface.
 *
 */
public interface ExchangeBackend {

	
	/**
	 * Implementations may return null when no item exists for the id.
	 */
	EastItem load( String id ) throws LoadException;
	EastItem create( WestItem westItem ) throws StoreException;
	EastItem update( WestItem westItem, EastItem eastItem ) throws StoreException;	
	/**
	 * Declares no checked exception, so failures are thrown unchecked.
	 */
	void delete( String id );
	
}
