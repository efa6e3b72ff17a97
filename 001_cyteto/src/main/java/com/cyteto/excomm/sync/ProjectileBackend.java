/*
 * Contract for the Projectile side of the sync: loading, creating, updating and deleting west
 * items by Projectile id, plus storing the mappings between Projectile and Exchange ids, conflicts
 * and sync messages. None of its methods declares a checked exception.
 */
package com.cyteto.excomm.sync;

import com.cyteto.syncengine.ConflictResolution;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.Mapping;
import com.cyteto.syncengine.SyncMessage;
import com.cyteto.syncengine.WestItem;

/**
 * Projectile items and mapping management interface.
 *
 */
public interface ProjectileBackend {

	
	Mapping getMappingForProjectileId( String projectileId );
	Mapping createMapping( Mapping mapping );
	Mapping updateMapping( Mapping mapping );
	WestItem create( EastItem eastItem );
	WestItem load( String projectileId );
	void delete( String projectileId );
	WestItem update( WestItem westItem, EastItem eastItem );
	/**
	 * ExcommBackend treats a null or NONE result as no decision and uses the configured default
	 * instead.
	 */
	ConflictResolution findResolution( WestItem westItem, EastItem eastItem );
	Mapping createConflict( WestItem westItem, EastItem eastItem );
	Mapping getMappingForExchangeId( String exchangeId );
	SyncMessage createMessage( SyncMessage message );
	void deleteConflict( WestItem westItem, EastItem eastItem );
	void deleteMappingForWestItem( WestItem westItem );
	void deleteMappingForEastItem( EastItem eastItem );
	
	
}
