/*
 * Implements the sync engine's Backend by routing each call to one of two stores: west items,
 * mappings, conflicts and messages go to the ProjectileBackend, east items to the ExchangeBackend.
 * Several methods cast west items to CalendarItem and east items to AppointmentItem before
 * delegating, so the engine must pass only those types there. Conflict resolution falls back to
 * the configured default when Projectile offers no decision.
 */
package com.cyteto.excomm.sync;

import com.cyteto.excomm.config.Config;
import com.cyteto.excomm.sync.exchange.AppointmentItem;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.syncengine.Backend;
import com.cyteto.syncengine.ConflictResolution;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.Mapping;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.SyncMessage;
import com.cyteto.syncengine.ValidityException;
import com.cyteto.syncengine.WestItem;

/**
 * Sync engine backend. 
 * Handles calendar items, manages mappings, conflicts and messages.
 * Calendar item operations are delegated to Projectile and Exchange backends.
 *
 */
public class ExcommBackend implements Backend {


	private ProjectileBackend projectile;
	private ExchangeBackend exchange;
	private Config config;
	
	
	public ExcommBackend( Config config, ProjectileBackend projectile, ExchangeBackend exchange ) {
		this.config = config;
		this.projectile = projectile;
		this.exchange = exchange;
	}
	
	
	@Override
	public Mapping getMappingForWestId( String westId ) throws LoadException {
		// West ids are Projectile ids, so the lookup goes to the Projectile mapping store.
		return projectile.getMappingForProjectileId(westId);
	}

	
	@Override
	public EastItem loadEast( String id ) throws LoadException {
		return exchange.load( id );
	}

	
	@Override
	public EastItem createEastFromWest( WestItem westItem ) throws StoreException, ValidityException {
		// The cast adds nothing to the call's types but makes any item that is not a CalendarItem
		// fail here with a ClassCastException.
		return exchange.create( (CalendarItem)westItem );
	}

	
	@Override
	public Mapping createMapping( Mapping mapping ) throws StoreException {
		return projectile.createMapping(mapping);
	}

	
	@Override
	public Mapping updateMapping( Mapping mapping ) throws StoreException {
		return projectile.updateMapping(mapping);
	}

	
	@Override
	public void deleteWestItem( String id ) throws StoreException {
		projectile.delete(id);
	}
	
	
	@Override
	public EastItem updateEastFromWest( WestItem westItem, EastItem eastItem ) throws StoreException {
		// Both casts fail with ClassCastException for foreign items; ExchangeAppointmentBackend
		// further requires the east item to be an ExchangeAppointmentItem.
		return exchange.update((CalendarItem)westItem, (AppointmentItem)eastItem);
	}
	
	
	@Override
	public WestItem updateWestFromEast( WestItem westItem, EastItem eastItem ) throws StoreException {
		return projectile.update((CalendarItem)westItem, (AppointmentItem)eastItem);
	}
	
	
	@Override
	public ConflictResolution findResolution( WestItem westItem, EastItem eastItem ) {
		ConflictResolution resolution = projectile.findResolution(westItem, eastItem);
		// Null and NONE both count as no item-level decision: if Projectile returns NONE, the
		// result is config.getDefaultConflictResolution().
		if (resolution == null || resolution == ConflictResolution.NONE) {
			resolution = config.getDefaultConflictResolution();
		}
		return resolution;
	}
	
	
	@Override
	public Mapping logConflict( WestItem westItem, EastItem eastItem ) {
		// The conflict is recorded on the Projectile side and comes back as a Mapping.
		return projectile.createConflict(westItem, eastItem);
	}
	
	
	@Override
	public Mapping getMappingForEastId( String eastId ) {
		// East ids are Exchange ids, looked up in the same Projectile mapping store as west ids.
		return projectile.getMappingForExchangeId(eastId);
	}
	
	
	@Override
	public WestItem loadWest( String westId ) {
		return projectile.load(westId);
	}
	
	
	@Override
	public WestItem createWestFromEast( EastItem eastItem ) {
		return projectile.create(eastItem);
	}

	
	@Override
	public void deleteEastItem( String id ) {
		// With ExchangeAppointmentBackend, an id that no longer resolves is ignored and other
		// failures arrive as RuntimeException.
		exchange.delete(id);
	}
	
	
	@Override
	public void createMessage( SyncMessage message ) {
		// Sync messages are stored on the Projectile side too.
		projectile.createMessage(message);
	}


	@Override
	public void deleteConflict(WestItem westItem, EastItem eastItem) {
		projectile.deleteConflict( westItem, eastItem );
	}


	@Override
	public void deleteMappingForWestItem(WestItem westItem) {
		projectile.deleteMappingForWestItem( westItem );
	}


	@Override
	public void deleteMappingForEastItem(EastItem eastItem) {
		projectile.deleteMappingForEastItem( eastItem );
	}



}
