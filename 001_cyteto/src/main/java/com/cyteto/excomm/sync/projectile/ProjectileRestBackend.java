/*
 * Calendar entries are created, loaded, updated and deleted through CalendarEntryManager. Every
 * mapping, conflict and message is a SyncInfo record built by record and looked up by find, both
 * scoped to MS_EXCHANGE and this module. Mappings carry both ids with each side's last-sync
 * timestamp and checksum. Conflicts are recorded once per application entry, and a reply code set
 * on them is read back as the resolution.
 */
package com.cyteto.excomm.sync.projectile;

import com.cyteto.excomm.sync.ProjectileBackend;
import com.cyteto.excomm.sync.exchange.ExchangeUtils;
import com.cyteto.syncengine.ConflictResolution;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.GMapping;
import com.cyteto.syncengine.Mapping;
import com.cyteto.syncengine.SyncMessage;
import com.cyteto.syncengine.WestItem;

import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.sync.GSyncInfo;
import de.norvovex.restclient.sync.SyncInfoManager;
import de.norvovex.restclient.team.CalendarEntryManager;
import de.norvovex.restclient.team.GCalendarEntry;

import java.util.List;

/**
 * ProjectileBackend over the application's REST API: calendar entries through CalendarEntryManager;
 * mappings, conflicts and messages as SyncInfo records of the interface MS_EXCHANGE (message
 * classes MAPPING, CONFLICT and LOG), one interface instance per sync module.
 */
public class ProjectileRestBackend implements ProjectileBackend {

	public static final String INTERFACE_CLASS = "MS_EXCHANGE";
	public static final String MAPPING = "MAPPING";
	public static final String CONFLICT = "CONFLICT";
	public static final String LOG = "LOG";

	private CalendarEntryManager calendarEntryManager;
	private SyncInfoManager syncInfoManager;
	private EmailManager emailManager;
	private String instance;


	public ProjectileRestBackend( CalendarEntryManager calendarEntryManager, SyncInfoManager syncInfoManager,
			EmailManager emailManager, String instance ) {
		this.calendarEntryManager = calendarEntryManager;
		this.syncInfoManager = syncInfoManager;
		this.emailManager = emailManager;
		this.instance = instance;
	}


	@Override
	public Mapping getMappingForProjectileId( String projectileId ) {
		// When several records match, the first one in the server's list is used.
		GSyncInfo info = first(find(MAPPING, projectileId, null));
		return info == null ? null : mapping(info);
	}


	@Override
	public Mapping getMappingForExchangeId( String exchangeId ) {
		GSyncInfo info = first(find(MAPPING, null, exchangeId));
		return info == null ? null : mapping(info);
	}


	@Override
	public Mapping createMapping( Mapping mapping ) {
		// Returns the mapping as the server stored it, not the object passed in.
		GSyncInfo info = record(MAPPING, mapping.getWestId(), mapping.getEastId());
		copy(mapping, info);
		return mapping(syncInfoManager.create(info));
	}


	@Override
	public Mapping updateMapping( Mapping mapping ) {
		// Records are found by west id only. With no match this creates the mapping instead, and
		// otherwise the east id is overwritten, so an entry's pairing can change here.
		GSyncInfo info = first(find(MAPPING, mapping.getWestId(), null));
		if (info == null) {
			return createMapping(mapping);
		}
		info.setExternalEntityId(mapping.getEastId());
		copy(mapping, info);
		return mapping(syncInfoManager.update(info));
	}


	@Override
	public void deleteMappingForWestItem( WestItem westItem ) {
		// Deletes every matching record, so duplicate mappings are removed as well.
		for (GSyncInfo info : find(MAPPING, westItem.getId(), null)) {
			syncInfoManager.delete(info.getId());
		}
	}


	@Override
	public void deleteMappingForEastItem( EastItem eastItem ) {
		for (GSyncInfo info : find(MAPPING, null, eastItem.getId())) {
			syncInfoManager.delete(info.getId());
		}
	}


	@Override
	public WestItem create( EastItem eastItem ) {
		// A new empty entry is filled from the Exchange item (true selects create mode), then
		// created. The returned item wraps the server's entry, which carries the new id.
		GCalendarEntry entry = new GCalendarEntry();
		CalendarItem item = new CalendarItem(entry);
		ExchangeUtils.copyValues(eastItem, item, true, emailManager);
		return new CalendarItem(calendarEntryManager.create(entry));
	}


	@Override
	public WestItem load( String projectileId ) {
		CalendarEntry entry = calendarEntryManager.get(projectileId);
		// A null from the manager becomes a null item.
		return entry == null ? null : new CalendarItem(entry);
	}


	@Override
	public void delete( String projectileId ) {
		calendarEntryManager.delete(projectileId);
	}


	@Override
	public WestItem update( WestItem westItem, EastItem eastItem ) {
		// copyValues changes the entry inside westItem. The cast then needs westItem to be a
		// CalendarItem over a GCalendarEntry, or it throws ClassCastException.
		ExchangeUtils.copyValues(eastItem, westItem, false, emailManager);
		GCalendarEntry entry = (GCalendarEntry)((CalendarItem)westItem).getCalendarEntry();
		return new CalendarItem(calendarEntryManager.update(entry));
	}


	/**
	 * The reply an administrator gave to the logged conflict of this pair, if any: OVERWRITE-EXTERNAL
	 * (the application wins), OVERWRITE-INTERNAL (Exchange wins) or the name of a ConflictResolution.
	 */
	@Override
	public ConflictResolution findResolution( WestItem westItem, EastItem eastItem ) {
		// Conflicts are looked up by application id only. Records with no reply, or an
		// unrecognized one, are skipped, and null is returned when none gives an answer.
		for (GSyncInfo info : find(CONFLICT, westItem.getId(), null)) {
			String reply = info.getReplyCode();
			if ("OVERWRITE-EXTERNAL".equals(reply)) {
				return ConflictResolution.WEST;
			} else if ("OVERWRITE-INTERNAL".equals(reply)) {
				return ConflictResolution.EAST;
			}
			// The reply must match a constant name exactly, including case.
			for (ConflictResolution resolution : ConflictResolution.values()) {
				if (resolution.name().equals(reply)) {
					return resolution;
				}
			}
		}
		return null;
	}


	/**
	 * Records the conflict once; the mapping stays as it was.
	 */
	@Override
	public Mapping createConflict( WestItem westItem, EastItem eastItem ) {
		// No record is created when a conflict already exists for this entry, so repeated runs do
		// not pile up records. A later conflict with another appointment is therefore not
		// recorded.
		if (find(CONFLICT, westItem.getId(), null).isEmpty()) {
			GSyncInfo info = record(CONFLICT, westItem.getId(), eastItem.getId());
			info.setMessageText("Changed on both sides since the last sync");
			syncInfoManager.create(info);
		}
		// May be null when the pair has no mapping.
		return getMappingForProjectileId(westItem.getId());
	}


	@Override
	public void deleteConflict( WestItem westItem, EastItem eastItem ) {
		for (GSyncInfo info : find(CONFLICT, westItem.getId(), null)) {
			syncInfoManager.delete(info.getId());
		}
	}


	@Override
	public SyncMessage createMessage( SyncMessage message ) {
		GSyncInfo info = record(LOG, message.getWestId(), message.getEastId());
		// The message type's name is stored as the code, for example ERROR for the failures Excomm
		// reports.
		info.setMessageCode(message.getType().name());
		info.setMessageText(message.getMessage());
		syncInfoManager.create(info);
		return message;
	}


	private List<GSyncInfo> find( String messageClass, String westId, String eastId ) {
		// Every lookup is limited to MS_EXCHANGE and this module, so modules never see each
		// other's records.
		return syncInfoManager.find(INTERFACE_CLASS, instance, messageClass, westId, eastId);
	}


	private static GSyncInfo first( List<GSyncInfo> list ) {
		return list.isEmpty() ? null : list.get(0);
	}


	private GSyncInfo record( String messageClass, String westId, String eastId ) {
		GSyncInfo info = new GSyncInfo();
		info.setInterfaceClass(INTERFACE_CLASS);
		info.setInterfaceInstance(instance);
		info.setMessageClass(messageClass);
		// The entity classes are fixed: application calendar entries inside, Exchange appointments
		// outside.
		info.setInternalEntityClass("CalendarEntry");
		info.setInternalEntityId(westId);
		info.setExternalEntityClass("Appointment");
		info.setExternalEntityId(eastId);
		return info;
	}


	private static void copy( Mapping mapping, GSyncInfo info ) {
		// West maps to internal and east to external; mapping below reads them back in the same
		// order.
		info.setInternalEntityTimestamp(mapping.getLastSyncWest());
		info.setExternalEntityTimestamp(mapping.getLastSyncEast());
		info.setInternalEntityChecksum(mapping.getChecksumWest());
		info.setExternalEntityChecksum(mapping.getChecksumEast());
	}


	private static Mapping mapping( GSyncInfo info ) {
		return new GMapping(info.getInternalEntityId(), info.getExternalEntityId(),
			info.getInternalEntityTimestamp(), info.getExternalEntityTimestamp(),
			info.getInternalEntityChecksum(), info.getExternalEntityChecksum());
	}

}
