/*
 * Connects calendar events to TimeEntry documents in the "Default" datastore, acting for one user
 * whose employee document is resolved once and reused. loadEvents converts the employee's time
 * entries in a range into Events. create, update and delete write back to TimeEntry documents. A
 * uid is either the CaldavUid stored by create or an id built from type, client and keys, and
 * findDocument resolves both forms.
 */
package de.norvovex.collab.caldav;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.timestamp.Timestamps;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.collab.CalendarBackend;
import com.cyteto.v20.collab.caldav.CaldavConfig;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.calendar.TeamCalendarModel;
import de.norvovex.modules.ical.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *         Calendar backend for Projectile. It uses TimeEntry documents.
 *         
 *
 */
public class ProjectileCalendarBackend implements CalendarBackend {


	private Application application;
	private Document employee;
	private CaldavConfig caldavConfig;

	/**
	 * Every datastore call of this backend goes through the UserApplication built here for the
	 * user found by client and id.
	 */
	public ProjectileCalendarBackend ( String clientId, int userId, 
										CaldavConfig caldavConfig ) {
		User user = AccessManager.getInstance().getUserById ( clientId, 
																new Integer ( userId ) );
		this.application = new UserApplication ( user );
		this.caldavConfig = caldavConfig;
	}




	@Override
	public List<Event> loadEvents ( DateTime start, DateTime end ) {

		Document employee = getEmployee();
		DocumentLink employeeLink = new DocumentLink ( employee );
		ValueList employees = new ValueListImpl ( application );
		employees.add ( employeeLink );
		DocumentTemplate template = application.getTemplate ( "Default", "TimeEntry" );

		Query query = TeamCalendarModel.createQueryFor ( "Users",
															 employees,
															 start, end,
															 false, template );
		final List<Event> events = new ArrayList<Event>();

		// Synchronized because the shared application's debug level is set to 2 for the query and
		// then restored; overlapping calls could otherwise restore each other's level.
		synchronized ( this ) {
			
			final class Loader implements QueryIterator {
				
				private List<Event> events;

				public Loader ( List<Event> events ) {
					this.events = events;
				}
				
				@Override
				public boolean iterate ( Document document, boolean useAccessControl ) {
					// Each result becomes one Event whose uid is set by getUid, the same form
					// findDocument accepts.
					Event event = Events.fromTimeEntry ( document, application );
					event.setUid ( getUid ( document ) );
					events.add ( event );
					return true;
				}
			};

			Loader loader = new Loader ( events );
			
			int oldDebug = application.debug();
			application.setDebug ( 2 );
			
			application.getDefaultDatastore().query ( query, loader );
			
			application.setDebug ( oldDebug );
			
		}
		return events;
	}




	/**
	 * A CaldavUid accepted by J.notNull is returned unchanged. Otherwise the uid is type, client
	 * id and each key value joined with "_", each key encoded by StringUtils.encodeQP with '+'.
	 * For example, a TimeEntry of client c1 with one key gives TimeEntry_c1_<encoded key>.
	 */
	private String getUid ( Document document ) {
		
		if ( document.has ( "CaldavUid" ) ) {
			String caldavUid = document.stringValue ( "CaldavUid" );
			if ( J.notNull ( caldavUid ) ) {
				return caldavUid;
			}
		}
		
		String keys = null;
		for ( int i : (List<Integer>) document.getKeyIndexes() ) {
			String key 
				= StringUtils.encodeQP ( 
							document.stringValue ( i ), 
							"_", (byte) '+' );
			keys = keys == null ? key : keys + "_" + key;
		}
		return document.getType() + "_" + document.getClientId() 
				+ "_" + keys;
	}




	/**
	 * Builds a link in the "Default" datastore from the "_"-separated segments of a generated uid.
	 * Each key is decoded with decodeQP and '+', the counterpart of getUid's encoding.
	 */
	private DocumentLink parseUid ( String uid ) {
		String documentType = J.beforeFirst ( uid, "_" );
		uid = J.afterFirst ( uid, "_" );
		String keys = J.afterFirst ( uid, "_" );
		Value[] keyValues = null;
		if ( keys.indexOf ( "_" ) != -1 ) {
			String[] keyArray = keys.split ( "_" );
			keyValues = new Value[keyArray.length];
			int i = 0;
			for ( String key : keyArray ) {
				keyValues[i++] = new Value ( StringUtils.decodeQP ( key, (byte) '+' ) );
			}
		} else {
			keyValues = new Value[1];
			keyValues[0] = new Value ( StringUtils.decodeQP ( keys, (byte) '+' ) );
		}
		return new DocumentLink ( "Default", documentType, keyValues );
	}

	


	/**
	 * The employee is resolved once through DirectoryService.remapUser and then reused by every
	 * later call on this backend.
	 */
	private Document getEmployee() {
		if ( employee == null ) {
			DirectoryService directoryService = application
					.getComponentOfType ( DirectoryService.class );
			employee = directoryService.remapUser ( application.getUser() );
		}			
		return employee;
	}

	


	@Override
	public void create ( Event event ) throws DatastoreException, ApplicationException {

		// The new entry lists only this employee, in "Users" and as "Inviter". The stored
		// CaldavUid lets getUid return it and findDocument find the entry by query.
		Date start = event.getStart();
		Date end = event.getEnd();
		String summary = event.getSummary();

		Document timeEntry = application.create ( "Default", "TimeEntry" );
		timeEntry.setValue ( "Date", new DateTime ( start ) );
		timeEntry.setValue ( "DateEnd", new DateTime ( end ) );
		timeEntry.setValue ( "Name", summary );
		Document employee = getEmployee();
		timeEntry.setValue ( "Inviter", new Value ( employee ) );
		timeEntry.setValue ( "Category", mapCategoryOutbound ( event.getCategory() ) );
		timeEntry.setValue ( "Users", new ValueList ( Collections.singleton ( new Value ( employee ) ) ) );
		timeEntry.setValue ( "CaldavUid", event.getUid() );
		
		if ( !timeEntry.save ( false ) ) {
			throw new ApplicationException ( timeEntry.getValidity().toString() );
		}
		
	}




	/**
	 * Any category for which the outbound mapping returns null falls back to "Intern".
	 */
	private String mapCategoryOutbound ( String category ) {
		category = (String) caldavConfig.getCategoryMappingOutbound().get ( category );
		if ( category == null ) {
			category = "Intern";
		}
		return category;
	}

	
	
	/**
	 * Looked up by datastore and type only; no user or employee is passed.
	 */
	@Override
	public long getTimestamp() {
		return Timestamps.getDatastoreTimestamp ( "Default", "TimeEntry" );
	}




	@Override
	public void delete ( String uniqueId )
	throws DatastoreException, AccessException, ApplicationException {
		Document document = findDocument ( uniqueId );
		if ( document == null ) {
			throw new DataNotFoundException ( Loc.untranslated ( uniqueId ) );
		} else {
			document.delete ( ArchiveManagerContainer.DEFAULT );
		}
	}




	private Document findDocument ( String uniqueId ) throws DataNotFoundException {
		// Uids starting with "TimeEntry" count as generated and are loaded by key. Any other uid
		// is matched against CaldavUid: no match throws, and with several matches the first is
		// used.
		if ( uniqueId.startsWith ( "TimeEntry" ) ) {
			DocumentLink link = parseUid ( uniqueId );
			return application.load ( link );
		} else {
			Query query = Query.create ( false, "TimeEntry" );
			query.add ( "CaldavUid", "=", new Value ( uniqueId ) );
			CollectionDocument result = application.perform ( query );
			int count = result.getDocumentCount();
			if ( count == 0 ) {
				throw new DataNotFoundException ( Loc.untranslated ( uniqueId ) );
			}
			return result.getDocument ( 0 );
		}
	}




	@Override
	public void update ( Event event ) throws DatastoreException, ApplicationException {

		// Only dates and name are rewritten, and the employee is added to "Users" if missing.
		// Category, Inviter, CaldavUid and other listed users keep their stored values.
		Document timeEntry = findDocument ( event.getUid() );
		if ( timeEntry == null ) {
			throw new DataNotFoundException ( Loc.untranslated ( event.getUid() ) );
		}
		
		Date start = event.getStart();
		Date end = event.getEnd();
		String summary = event.getSummary();

		timeEntry.setValue ( "Date", new DateTime ( start ) );
		timeEntry.setValue ( "DateEnd", new DateTime ( end ) );
		timeEntry.setValue ( "Name", summary );
		Document employee = getEmployee();
		Value employeeValue = new Value ( employee );
		ValueList users = timeEntry.collectionValue ( "Users" );
		if ( !users.contains ( employeeValue ) ) {
			users.add ( employeeValue );
			timeEntry.setValue ( "Users", users );
		}
		
		if ( !timeEntry.save ( false ) ) {
			throw new ApplicationException ( timeEntry.getValidity().toString() );
		}
		
	}

}
