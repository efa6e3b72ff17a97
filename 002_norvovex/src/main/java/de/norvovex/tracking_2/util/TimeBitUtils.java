/*
 * Moves time tracking data from single TimeTracking documents into per-period TimeBit documents
 * plus separate Estimation documents, and provides the tools around that move. Static entry points
 * run the bulk conversion, delete either the new or the old data, and write semicolon-separated
 * dumps of both forms so the two can be compared column by column. The instance methods and inner
 * query iterators do the per-document work; counters live only inside each iterator. Conversion
 * builds bits through createTimeBits and createTimeBit, which split periods crossing midnight with
 * splitTime, and builds estimations through createEstimation. The static helpers at the end read
 * start, end and assessable time from a time bit and append change records to a daily log file.
 */
package de.norvovex.tracking_2.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.action.Callbacks;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.archive.impl.TransferUtils;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.OldOrNewTimeTracking;
import de.norvovex.project.OldTimeTracking;
import de.norvovex.project.TimeTracking;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Holds no state of its own: each static entry point creates a fresh instance to reach the private
 * helpers, and transformTimeTrackings is the TransferUtils hook that converts a batch of documents
 * in memory.
 */
public class TimeBitUtils implements TransferUtils, ApplicationComponent {


	/**
	 * Runs the bulk conversion in a fixed order: an optional group update without cleanup, the
	 * history configuration, a server reload, then the conversion itself. With force set, the
	 * TimeBit and Estimation tables are recreated first; otherwise the conversion stops when
	 * matching bits or estimations already exist. Start and end bound the Date of the converted
	 * trackings, and either may be null for an open side.
	 */
	public static void transferTimeTrackings2TimeBits( Application application, Value start, Value end, boolean updateGroups, boolean force ) {

		TimeBitUtils timeBitUtils = new TimeBitUtils();

		// Group lists gain TimeBit and Estimation next to TimeTracking but keep TimeTracking,
		// since cleanup is false here.
		if ( updateGroups ) {
			timeBitUtils.updateGroups( application, false );
		}

		// Puts Default,TimeBit into the HistoryNotFor list if it is missing; Default,TimeTracking
		// is left alone because cleanup is false.
		timeBitUtils.updateHistory( application, false, false );

		// The reload sits after both configuration saves and before any bit is created.
		Server.getServer().reload();

		timeBitUtils.timeTrackings2TimeBits( application, start, end, force );

	}


	/**
	 * Writes up to four CSV files: TimeBits and Estimations from dumpTimeBits, then TimeTrackings
	 * and their estimations from dumpTimeTrackings. They go into path or, when path is null, the
	 * default temporary directory. A dump that fails with an IOException is logged and left out of
	 * the returned list.
	 */
	public static Collection<File> createCompareDumps( String path, Application application, Value start, Value end ) {

		List<File> files = new ArrayList<File>();

		TimeBitUtils timeBitUtils = new TimeBitUtils();

		files.addAll( timeBitUtils.dumpTimeBits( path, application, start, end ) );

		files.addAll( timeBitUtils.dumpTimeTrackings( path, application, start, end ) );

		return files;

	}

	/**
	 * Empties the TimeBit and Estimation tables and removes History entries that point to either
	 * type. Each step runs only if the previous recreateTable returned true, so a missing table or
	 * a non-SQL datastore stops everything after it, including the history cleanup.
	 */
	public static void deleteTimeBitData( Application application ) {

		boolean ok = true;

		application.log( "delete TimeBits" );
		DocumentTemplate timeBitTemplate = application.getTemplate( "Default", DocumentType.TIME_BIT );

		// With dropOnly false, the table is dropped and created again, which leaves it present but
		// empty.
		ok = recreateTable( application, timeBitTemplate, false );
		application.log( "finished" );

		if ( ok ) {
			application.log( "delete Estimations" );
			DocumentTemplate estimationTemplate = application.getTemplate( "Default", DocumentType.ESTIMATION );

			ok = recreateTable( application, estimationTemplate, false );
			application.log( "finished" );
		}

		if ( ok ) {
			application.log( "clean up history" );

			// Entry documents from the History datastore are scanned across all clients; the
			// iterator reads the Document link of every entry.
			Query query = Query.create( false, "Entry" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			SQLDatastore.earlyLoad( query, "Document" );

			application.getDatastore( "History" ).query( query, new QueryIterator() {
				@Override
				public boolean iterate( Document document, boolean useAccessControl ) {

					DocumentLink link = document.documentLinkValue( "Document" );

					// Only entries whose link type is TimeBit or Estimation are deleted; a failed
					// delete is logged and the scan continues because iterate returns true.
					if ( link != null && ( link.getType().equals( "TimeBit" ) || link.getType().equals( "Estimation" ) ) ) {
						try {
							document.delete( true, true, null );
						}
						catch ( Exception ex ) {
							document.getApplication().log( "could not delete " + document );
						}
					}

					return true;
				}
			} );

			application.log( "finished" );
		}

	}


	/**
	 * Only opens a password dialog; nothing is deleted here. The dialog's action event carries a
	 * PasswordEntered callback that passes application and force on to passwordEntered when the
	 * dialog is confirmed.
	 */
	public static void deleteTimeTrackingData( Application application, boolean force ) {

		View view = application.getCurrentView();

		// A local class, so the callback keeps its own copies of application and force for the
		// later dialog event.
		class PasswordEntered implements Callback {

			private Application application;

			private boolean force;

			public PasswordEntered( Application application, boolean force ) {
				this.application = application;
				this.force = force;
			}

			@Override
			public void callback() {
				TimeBitUtils.passwordEntered( application, force );
			}

		}

		PasswordEntered passwordEntered = new PasswordEntered( application, force );

		// Callbacks.format turns the view and callback into the action event string that the
		// dialog fires.
		String actionEvent = Callbacks.format( view, passwordEntered );

		String message = "This action will delete all time trackings for all clients. Please enter your password to continue deleting.";

		ViewDialog dialog = new ViewDialog( message, actionEvent, null, true );

		view.showDialog( dialog );

	}


	/**
	 * Checks the dialog value against the current user's password. If it matches, the method
	 * deletes all old time tracking data and offers the server's appserver log files for download.
	 * A wrong password shows an error and changes nothing.
	 */
	public static void passwordEntered( Application application, boolean force ) {

		PasswordManager passwordManager = application.getComponentOfType( PasswordManager.class );

		View view = application.getCurrentView();

		// When the dialog returns no value, an empty password is checked instead of null.
		String password = view.getDialogValue() == null ? "" : view.getDialogValue().stringValue();

		if ( !passwordManager.passwordOK( application.getUser(), password ) ) {
			view.showError( new LocalizedString( "Password", "Wrong password" ) );
		}
		else {
			// BSM.deactivateTimeTracking is called with false before deleteTimeTrackings and with
			// true after it, so the two calls bracket the deletion.
			BSM.deactivateTimeTracking( false );

			TimeBitUtils timeBitUtils = new TimeBitUtils();

			timeBitUtils.deleteTimeTrackings( application, force );

			BSM.deactivateTimeTracking( true );

			// download the application server log files

			File logDir = new File( application.fullname( "logs" ) );

			// Only files in the logs directory whose names start with appserver are picked up;
			// listFiles returns null when the directory is absent, and the next check covers that
			// case.
			File logs[] = logDir.listFiles( new FilenameFilter() {
				@Override
				public boolean accept( File dir, String name ) {
					return name.startsWith( "appserver" );
				}
			} );

			if ( logs != null && logs.length > 0 ) {
				BSM.download( application, logs );
			}
		}

	}


	/**
	 * Removes the old TimeTracking data and everything linked to it, then moves groups and the
	 * history configuration to the new types. Unless force is set, it first compares counts across
	 * all clients and refuses when there are more trackings than bits and estimations together.
	 * For example, 120 trackings against 100 bits and 10 estimations stops with a logged and shown
	 * message, while 100 trackings against 90 bits and 15 estimations goes on.
	 */
	private void deleteTimeTrackings( Application application, boolean force ) {

		boolean ok = true;

		if ( !force ) {

			Query check = Query.create( false, DocumentType.TIME_BIT );
			check.setClientAccess( AllClients.ALL_CLIENTS );
			int timeBits = application.performQuery( check ).getDocumentCount();

			check = Query.create( false, DocumentType.ESTIMATION );
			check.setClientAccess( AllClients.ALL_CLIENTS );
			int estimations = application.performQuery( check ).getDocumentCount();

			check = Query.create( false, "TimeTracking" );
			check.setClientAccess( AllClients.ALL_CLIENTS );
			int timeTrackings = application.performQuery( check ).getDocumentCount();

			if ( timeTrackings > timeBits + estimations ) {
				ok = false;
				String message = "there are " + timeTrackings + " TimeTrackings stored in the systems, but only " + timeBits + " TimeBits and " + estimations
						+ " Estimations were found, will not continue";
				application.log( message );
				application.showMessage( message );
			}

		}

		if ( ok ) {
			application.log( "delete TimeTrackings" );
			DocumentTemplate timeTrackingTemplate = application.getTemplate( "Default", "TimeTracking" );

			// The TimeTracking table is dropped and created empty; if it is missing or the store
			// is not SQL, recreateTable returns false and none of the following cleanup runs.
			ok = recreateTable( application, timeTrackingTemplate, false );
			application.log( "finished" );
		}

		if ( ok ) {

			// Shared by the three dependent-document queries below. A document is deleted only
			// when its Document link has type TimeTracking, and a failed delete is logged without
			// stopping the scan.
			QueryIterator deleteIterator = new QueryIterator() {

				@Override
				public boolean iterate( Document document, boolean useAccessControl ) {

					DocumentLink link = document.documentLinkValue( "Document" );

					if ( link != null && link.getType().equals( "TimeTracking" ) ) {
						try {
							document.delete( true, true, null );
						}
						catch ( Exception ex ) {
							document.getApplication().log( "could not delete " + document );
						}
					}

					return true;
				}

			};

			application.log( "delete AdditionalInformation" );

			// Covers AdditionalInformation documents of all clients in the default datastore;
			// those linked to other types stay.
			Query query = Query.create( false, "AdditionalInformation" );
			query.setClientAccess( AllClients.ALL_CLIENTS );

			application.getDefaultDatastore().query( query, deleteIterator );

			application.log( "finished" );

			application.log( "delete ExtendedNote" );

			query = Query.create( false, "ExtendedNote" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			SQLDatastore.earlyLoad( query, "Document" );

			application.getDefaultDatastore().query( query, deleteIterator );

			application.log( "finished" );

			application.log( "delete ExtendedInternalNote" );

			query = Query.create( false, "ExtendedInternalNote" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			SQLDatastore.earlyLoad( query, "Document" );

			application.getDefaultDatastore().query( query, deleteIterator );

			application.log( "finished" );

			application.log( "clean up history" );

			// History Entry cleanup for the removed trackings, again across all clients.
			query = Query.create( false, "Entry" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			SQLDatastore.earlyLoad( query, "Document" );

			application.getDatastore( "History" ).query( query, new QueryIterator() {
				@Override
				public boolean iterate( Document document, boolean useAccessControl ) {

					DocumentLink link = document.documentLinkValue( "Document" );

					// An entry is deleted when its Document link is a TimeTracking, or is an
					// AdditionalInformation whose first key from Links.getFirstKey starts with the
					// ^.|Default|TimeTracking prefix. Java binds && tighter than ||, so the prefix
					// test applies only to the AdditionalInformation case. Any exception from the
					// lookup or the delete is logged and the scan continues.
					try {
						Application application = document.getApplication();
						String key = Links.getFirstKey( application, link );

						if ( link != null
								&& ( link.getType().equals( "TimeTracking" ) || link.getType().equals( "AdditionalInformation" ) && key.startsWith( "^.|Default|TimeTracking" ) ) ) {
							document.delete( true, true, null );
						}
					}
					catch ( Exception ex ) {
						document.getApplication().log( "could not delete " + document );
					}

					return true;
				}
			} );

			application.log( "finished" );

			// With cleanup true, groups drop TimeTracking from their lists once TimeBit and
			// Estimation are ensured. The history configuration removes Default,TimeTracking from
			// HistoryNotFor while keeping Default,TimeBit in it.
			updateGroups( application, true );

			updateHistory( application, false, true );

			Server.getServer().reload();
		}

	}


	/**
	 * Drops the template's table and, unless dropOnly is set, creates it again, which leaves it
	 * empty. Returns true only when the datastore is an SQLDatastore, the table exists and both
	 * steps succeed. A DatastoreException is logged and gives false, as do a non-SQL datastore and
	 * a missing table, and every caller treats false as a reason to stop.
	 */
	private static boolean recreateTable( Application application, DocumentTemplate template, boolean dropOnly ) {

		Datastore datastore = application.getDatastore( template.getDatastore() );

		if ( datastore instanceof SQLDatastore ) {
			SQLDatastore sqlDatastore = (SQLDatastore)datastore;

			if ( sqlDatastore.tableExists( template ) ) {
				application.log( "recreating table " + template );

				try {
					sqlDatastore.dropTable( template );

					if ( !dropOnly ) {
						sqlDatastore.createTable( template );
					}

					return true;
				}
				catch ( DatastoreException ex ) {
					application.log( ex, "could not recreate table " + template );
					return false;
				}
			}

		}

		return false;
	}


	/**
	 * Edits the HistoryNotFor list of the Module/History configuration document. When
	 * activateTimeBitHistory is false, Default,TimeBit is added if absent; when it is true, the
	 * entry is removed if present. Cleanup also removes Default,TimeTracking. The document is
	 * saved only when something changed, and a save failure is logged.
	 */
	private void updateHistory( Application application, boolean activateTimeBitHistory, boolean cleanup ) {

		application.log( "update history configuration" );

		ConfigDatastore configDatastore = ConfigDatastore.getInstance( application );

		Document moduleHistory = configDatastore.getConfigDocument( "Module", "History" );

		// Without the configuration document nothing is changed; the absence is only logged.
		if ( moduleHistory != null ) {
			boolean changed = false;

			Value timeBitValue = new Value( "Default,TimeBit" );
			Value timeTrackingValue = new Value( "Default,TimeTracking" );

			ValueList historyNotFor = moduleHistory.collectionValue( "HistoryNotFor" );

			// Of the four cases, present with activate removes the entry and absent without
			// activate adds it; the other two leave the list alone.
			if ( historyNotFor.contains( timeBitValue ) ) {
				if ( activateTimeBitHistory ) {
					historyNotFor.remove( timeBitValue );
					changed = true;
				}
			}
			else {
				if ( !activateTimeBitHistory ) {
					historyNotFor.add( timeBitValue );
					changed = true;
				}
			}

			if ( cleanup ) {
				if ( historyNotFor.contains( timeTrackingValue ) ) {
					historyNotFor.remove( timeTrackingValue );
					changed = true;
				}
			}

			if ( changed ) {
				try {
					moduleHistory.save( true );
					application.log( "history configuration updated" );
				}
				catch ( Exception ex ) {
					application.log( ex, "could not update history configuration" );
				}
			}
			else {
				application.log( "nothing changed in history configuration" );
			}

		}
		else {
			application.log( "no history module configuration document available" );
		}

	}


	/**
	 * Runs GroupIterator over every Group in the Rights datastore across all clients, then logs
	 * how many groups were saved and how many saves failed.
	 */
	private void updateGroups( Application application, boolean cleanup ) {

		application.log( "update user groups" );

		Query groupQuery = Query.create( false, "Group" );
		groupQuery.setClientAccess( AllClients.ALL_CLIENTS );

		GroupIterator groupIterator = new GroupIterator( cleanup );

		application.getDatastore( "Rights" ).query( groupQuery, groupIterator );

		application.log( "user groups updated (" + groupIterator.counter + " groups modified with " + groupIterator.errors + " errors)" );

	}


	/**
	 * Brings the three template lists of a group document in line with the new types. In
	 * RelativeOfTemplates, FriendOfTemplates and CreatableDocuments, a list that holds
	 * TimeTracking gets TimeBit and Estimation if they are missing and, with cleanup, loses
	 * TimeTracking. For example, a list of TimeTracking and Job ends up with cleanup holding Job,
	 * TimeBit and Estimation. Lists without TimeTracking are untouched.
	 */
	private class GroupIterator implements QueryIterator {

		/**
		 * Number of groups saved successfully.
		 */
		int counter = 0;

		/**
		 * Number of groups whose save threw.
		 */
		int errors = 0;

		Value timeTrackingValue = new Value( "TimeTracking" );

		Value timeBitValue = new Value( DocumentType.TIME_BIT );

		Value estimationValue = new Value( DocumentType.ESTIMATION );

		/**
		 * When true, TimeTracking is removed from any list that held it, and changed is then set
		 * even if TimeBit and Estimation were already present, so such groups are always saved.
		 */
		boolean cleanup = false;


		public GroupIterator( boolean cleanup ) {
			this.cleanup = cleanup;
		}


		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {

			Application application = document.getApplication();

			boolean changed = false;

			ValueList collection = document.collectionValue( "RelativeOfTemplates" );

			if ( collection.contains( timeTrackingValue ) ) {
				if ( !collection.contains( timeBitValue ) ) {
					collection.add( timeBitValue );
					changed = true;
				}
				if ( !collection.contains( estimationValue ) ) {
					collection.add( estimationValue );
					changed = true;
				}
				if ( cleanup ) {
					collection.remove( timeTrackingValue );
					changed = true;
				}
			}

			collection = document.collectionValue( "FriendOfTemplates" );

			if ( collection.contains( timeTrackingValue ) ) {
				if ( !collection.contains( timeBitValue ) ) {
					collection.add( timeBitValue );
					changed = true;
				}
				if ( !collection.contains( estimationValue ) ) {
					collection.add( estimationValue );
					changed = true;
				}
				if ( cleanup ) {
					collection.remove( timeTrackingValue );
					changed = true;
				}
			}

			collection = document.collectionValue( "CreatableDocuments" );

			if ( collection.contains( timeTrackingValue ) ) {
				if ( !collection.contains( timeBitValue ) ) {
					collection.add( timeBitValue );
					changed = true;
				}
				if ( !collection.contains( estimationValue ) ) {
					collection.add( estimationValue );
					changed = true;
				}
				if ( cleanup ) {
					collection.remove( timeTrackingValue );
					changed = true;
				}
			}

			// A group is saved at most once, after all three lists have been checked.
			if ( changed ) {
				try {
					document.save( true );
					counter++;
				}
				catch ( Exception ex ) {
					application.log( "could not update Group '" + document + "'" );
					errors++;
				}

			}

			return true;
		}
	}


	/**
	 * Converts TimeTracking documents of all clients, filtered by start and end on Date, into
	 * TimeBits and Estimations, and stops at once when no TimeTrackings exist at all. With force,
	 * it recreates both target tables, which clears all bits and estimations and not only those in
	 * the range. Without force, it stops if any bit or estimation already falls in the range, so a
	 * second run over the same range is refused.
	 */
	private void timeTrackings2TimeBits( Application application, Value start, Value end, boolean force ) {

		boolean ok = true;

		int timeTrackings;

		Query check = Query.create( false, "TimeTracking" );
		check.setClientAccess( AllClients.ALL_CLIENTS );
		timeTrackings = application.performQuery( check ).getDocumentCount();

		// The count ignores start and end, so trackings outside the range are enough to let the
		// conversion go on.
		if ( timeTrackings <= 0 ) {
			ok = false;
			application.log( "there are no TimeTrackings stored in the systems, will not continue" );
		}

		if ( ok ) {
			if ( force ) {
				DocumentTemplate template = application.getTemplate( "Default", DocumentType.TIME_BIT );
				// The && keeps ok false once the first recreate fails and then skips the
				// Estimation table entirely.
				ok = recreateTable( application, template, false );
				template = application.getTemplate( "Default", DocumentType.ESTIMATION );
				ok = ok && recreateTable( application, template, false );
			}
			else {
				int timeBits;

				check = Query.create( false, DocumentType.TIME_BIT );
				check.setClientAccess( AllClients.ALL_CLIENTS );
				if ( start != null ) {
					check.add( Query.exp( "Date", ">=", start ) );
				}
				if ( end != null ) {
					check.add( Query.exp( "Date", "<=", end ) );
				}
				timeBits = application.performQuery( check ).getDocumentCount();

				int estimations;

				check = Query.create( false, DocumentType.ESTIMATION );
				check.setClientAccess( AllClients.ALL_CLIENTS );
				if ( start != null ) {
					check.add( Query.exp( "Date", ">=", start ) );
				}
				if ( end != null ) {
					check.add( Query.exp( "Date", "<=", end ) );
				}
				estimations = application.performQuery( check ).getDocumentCount();

				// Either kind of existing record in the range is enough to refuse.
				if ( timeBits > 0 || estimations > 0 ) {
					ok = false;
					application.log( "there are already TimeBits or Estimations stored in the systems, will not continue" );
				}
			}
		}

		if ( ok ) {

			Query query = Query.create( false, "TimeTracking" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			SQLDatastore.loadAll( query );

			// Date bounds are inclusive on both sides, >= start and <= end, and the same bounds
			// are used by the dump methods.
			if ( start != null ) {
				query.add( Query.exp( "Date", ">=", start ) );
			}
			if ( end != null ) {
				query.add( Query.exp( "Date", "<=", end ) );
			}

			application.log( "start TimeTracking to TimeBit transfer" );

			// the confirm date is only transferred if the TimeBit template defines it
			boolean hasConfirmDate = application.getTemplate( DocumentType.TIME_BIT ).hasValue( "ConfirmDate" );
			TimeTrackingIterator ttIterator = new TimeTrackingIterator( hasConfirmDate );

			// Each matching TimeTracking goes to TimeTrackingIterator, which saves its bits and
			// estimation at once and returns true to keep the query running.
			application.getDefaultDatastore().query( query, ttIterator );

			// Time is kept in milliseconds, and integer division gives whole seconds, e.g. 2999 ms
			// is logged as 2s.
			application.log( "finished TimeTracking to TimeBit transfer (" + ttIterator.documents + " documents checked - " + ttIterator.timeTrackings
					+ " TimeTrackings converted into " + ttIterator.timeBits + " TimeBits and " + ttIterator.estimations + " Estimations (" + ttIterator.empty
					+ " empty TimeTrackings were not converted) in " + ttIterator.time / 1000 + "s with " + ttIterator.errors
					+ " errors" );

		}

	}


	/**
	 * Converts one TimeTracking per iterate call and tallies the outcome. A document counts as a
	 * tracking when it has non-zero Time or is running, as an estimation when State or
	 * TimeToCompletion is set, and as empty when neither holds. One document can count as both a
	 * tracking and an estimation.
	 */
	private class TimeTrackingIterator implements QueryIterator {

		/**
		 * Every document handed to iterate, including empty ones.
		 */
		int documents = 0;

		/**
		 * Documents that produced bits, even if some of the bit saves failed.
		 */
		int timeTrackings = 0;

		/**
		 * Bits saved without error; one tracking can yield several.
		 */
		int timeBits = 0;

		int estimations = 0;

		/**
		 * Failed saves of bits and estimations taken together.
		 */
		int errors = 0;

		int empty = 0;

		/**
		 * Milliseconds spent inside iterate, summed over all calls.
		 */
		long time = 0;

		// true if the TimeBit template defines a confirm date
		boolean hasConfirmDate = false;


		public TimeTrackingIterator( boolean hasConfirmDate ) {
			this.hasConfirmDate = hasConfirmDate;
		}


		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {

			long start = System.currentTimeMillis();

			OldTimeTracking timeTracking = new OldTimeTracking( document );

			Application application = document.getApplication();

			Document additionalInformation;

			// The tracking's raw Job value is wrapped as a Default/Job link for the new documents.
			DocumentLink jobLink = new DocumentLink( "Default", "Job", document.getValue( "Job" ) );

			boolean hasTime = true;

			// The same test is made inside createTimeBits; it is repeated here so that hasTime can
			// tell an empty tracking apart.
			if ( document.doubleValue( "Time" ) != 0 || timeTracking.isRunning() ) {

				additionalInformation = null;
				// The AdditionalInformation is loaded only when the TimeBit template has a confirm
				// date, since createTimeBit reads it for nothing else.
				if ( hasConfirmDate ) {
					additionalInformation = document.getAdditionalInformation( false );
				}

				timeTrackings++;

				CollectionDocument bits = createTimeBits( document, additionalInformation, timeTracking, jobLink );

				// Each bit is saved on its own, so one failing bit does not stop the others of the
				// same tracking.
				for ( Document timeBit : bits ) {
					try {
						timeBit.save( true );
						timeBits++;
					}
					catch ( Exception ex ) {
						application.log( ex, "could not save TimeBit for TimeTracking '" + timeTracking + "'" );
						errors++;
					}
				}

			}
			else {
				hasTime = false;
			}

			Document estimation = createEstimation( document, jobLink );

			if ( estimation != null ) {
				try {
					estimation.save( true );
					estimations++;
				}
				catch ( Exception ex ) {
					application.log( ex, "could not save Estimation for TimeTracking '" + document + "'" );
					errors++;
				}
			}
			else if ( !hasTime ) {
				// Empty means no time, not running and no estimation; such a tracking produces
				// nothing and is logged in full through debug().
				empty++;
				application.log( "empty TimeTracking document: " + document.debug() );
			}

			documents++;

			time += ( System.currentTimeMillis() - start );

			// Progress is logged every 1000 documents checked.
			if ( ( documents % 1000 ) == 0 ) {
				application.log( "TimeBitTransfer: " + documents + " TimeTrackings converted into " + timeBits + " TimeBits and " + estimations + " Estimations (" + time / 1000
						+ "s)" );
			}

			return true;
		}

	}


	/**
	 * Turns every literal backslash followed by n in Note and InternalNote into a real line break.
	 * createTrackingLines applies the reverse change to new TimeTrackings, so dumped notes can be
	 * compared.
	 */
	private void fixNote( Document timeBit ) {

		String note = timeBit.stringValue( "Note" );
		note = StringUtils.change( "\\n", "\n", note );
		timeBit.setValue( "Note", note );

		String internalNote = timeBit.stringValue( "InternalNote" );
		internalNote = StringUtils.change( "\\n", "\n", internalNote );
		timeBit.setValue( "InternalNote", internalNote );

	}


	/**
	 * Builds one TimeBit from a period and copies over what the period does not bring: client,
	 * access rights and the optional fields that both templates define. The tracking's invoice
	 * data is used only when the period has no invoice header. Mismatches are logged as warnings
	 * and never overwrite the period's own header.
	 */
	private Document createTimeBit( DependentTimePeriod period, Application application, DocumentLink jobLink, Document timeTracking, Document additionalInformation ) {

		Document timeBit = period.createTimeBit( application, jobLink );

		fixNote( timeBit );

		timeBit.setClientId( timeTracking.getClientId() );
		timeBit.setAccessRights( timeTracking.getAccessRights() );

		DocumentLink invoice = timeBit.documentLinkValue( "InvoiceHeader" );
		DocumentLink invoiceLine = timeBit.documentLinkValue( "InvoiceLine" );
		boolean billed = timeBit.booleanValue( "Billed" );

		DocumentLink ttInvoice = timeTracking.documentLinkValue( "InvoiceHeader" );
		DocumentLink ttInvoiceLine = null;
		if ( timeTracking.hasValue( "InvoiceLine" ) ) {
			ttInvoiceLine = timeTracking.documentLinkValue( "InvoiceLine" );
		}
		boolean ttBilled = timeTracking.booleanValue( "Billed" );

		// First case: the period has no header and the tracking has one, so header, line and
		// billed all come from the tracking. A line or billed flag already on the period is
		// reported, because it is replaced.
		if ( invoice == null && ttInvoice != null ) {
			timeBit.setValue( "InvoiceHeader", ttInvoice );
			timeBit.setValue( "InvoiceLine", ttInvoiceLine );
			timeBit.setValue( "Billed", ttBilled );

			if ( invoiceLine != null || billed ) {
				application.log( "warning: period '" + period + "' of TimeTracking '" + timeTracking + "': no invoice in period, but invoice line or billed is set" );
			}

		}
		else if ( invoice != null && ttInvoice != null ) {
			// Second case: both have a header. They count as equal only if headers and lines
			// match, and Objects.equals treats two null lines as equal. Only a mismatch is logged,
			// so the logged equals value is always false.
			boolean equals = invoice.equals( ttInvoice ) && Objects.equals( invoiceLine, ttInvoiceLine );
			if ( !equals ) {
				application.log( "warning: period '" + period + "' of TimeTracking '" + timeTracking + "': invoice is set in period and time tracking (equals: " + equals + ")" );
			}

		}
		else if ( ttInvoice == null && ( ttInvoiceLine != null || ttBilled ) ) {
			// Third case: the tracking has no header but has a line or a billed flag. This is only
			// logged, and the period's values stay.
			application.log( "warning: period '" + period + "' of TimeTracking '" + timeTracking + "': no invoice in time tracking, but invoice line or billed is set" );
		}

		// Each of these fields is copied only when both templates define it, so a template without
		// the field neither fails nor receives it.
		if ( timeTracking.hasValue( "CheckState" ) && timeBit.hasValue( "CheckState" ) ) {
			timeBit.setValue( "CheckState", timeTracking.getValue( "CheckState" ) );
		}

		if ( timeTracking.hasValue( "InvoiceHeader2" ) && timeBit.hasValue( "InvoiceHeader2" ) ) {
			timeBit.setValue( "InvoiceHeader2", timeTracking.getValue( "InvoiceHeader2" ) );
		}

		if ( timeTracking.hasValue( "Transaction" ) && timeBit.hasValue( "Transaction" ) ) {
			timeBit.setValue( "Transaction", timeTracking.getValue( "Transaction" ) );
		}

		if ( timeTracking.hasValue( "Editor" ) && timeBit.hasValue( "Editor" ) ) {
			timeBit.setValue( "Editor", timeTracking.getValue( "Editor" ) );
		}

		if ( timeTracking.hasValue( "EditDate" ) && timeBit.hasValue( "EditDate" ) ) {
			timeBit.setValue( "EditDate", timeTracking.getValue( "EditDate" ) );
		}

		if ( timeTracking.hasValue( "ExportStatus" ) && timeBit.hasValue( "ExportStatus" ) ) {
			timeBit.setValue( "ExportStatus", timeTracking.getValue( "ExportStatus" ) );
		}

		if ( timeTracking.hasValue( "ExportTAId" ) && timeBit.hasValue( "ExportTAId" ) ) {
			timeBit.setValue( "ExportTAId", timeTracking.getValue( "ExportTAId" ) );
		}

		if ( timeTracking.hasValue( "ExportStatusMessage" ) && timeBit.hasValue( "ExportStatusMessage" ) ) {
			timeBit.setValue( "ExportStatusMessage", timeTracking.getValue( "ExportStatusMessage" ) );
		}

		if ( timeTracking.hasValue( "ExportDate" ) && timeBit.hasValue( "ExportDate" ) ) {
			timeBit.setValue( "ExportDate", timeTracking.getValue( "ExportDate" ) );
		}

		// ConfirmDate comes from field Text10 of the AdditionalInformation, not from the tracking
		// itself, and only when that value is set; with a null additionalInformation the bit keeps
		// what the period gave it.
		if ( timeBit.hasValue( "ConfirmDate" ) && additionalInformation != null && !additionalInformation.getValue( "Text10" ).isNull() ) {
			timeBit.setValue( "ConfirmDate", additionalInformation.getValue( "Text10" ) );
		}

		return timeBit;
	}


	/**
	 * Called twice per split, once for assessable and once for normalized time, with the same
	 * three periods; the examples below assume halves of 4 and 2 hours from an original of 6.
	 */
	private void splitTime( DependentTimePeriod original, DependentTimePeriod period1, DependentTimePeriod period2, boolean assessable ) {

		// distribute the assessable or normalized time of the original period (over two days)
		// over the two split periods

		Value time = null;
		if ( assessable ) {
			time = original.getAssessableTime();
		}
		else {
			time = original.getNormalizedTime();
		}

		// A null time leaves both halves untouched.
		if ( !time.isNull() ) {
			// When the time equals the original hours, each half gets its own length, so 6 gives 4
			// and 2.
			if ( time.doubleValue() == original.getHours() ) {
				if ( assessable ) {
					period1.setAssessableTime( new Value( period1.getHours() ) );
					period2.setAssessableTime( new Value( period2.getHours() ) );
				}
				else {
					period1.setNormalizedTime( new Value( period1.getHours() ) );
					period2.setNormalizedTime( new Value( period2.getHours() ) );
				}
			}
			else if ( time.doubleValue() <= period1.getHours() ) {
				// When the time fits into the first half, all of it goes there, so 3 gives 3 and
				// 0.
				if ( assessable ) {
					period1.setAssessableTime( time );
					period2.setAssessableTime( new Value( 0 ) );
				}
				else {
					period1.setNormalizedTime( time );
					period2.setNormalizedTime( new Value( 0 ) );
				}
			}
			else {
				// Otherwise the first half is filled and the remainder goes to the second, so 5
				// gives 4 and 1.
				double rest = time.doubleValue();
				double time1 = period1.getHours();
				rest -= time1;

				if ( assessable ) {
					period1.setAssessableTime( new Value( time1 ) );
					period2.setAssessableTime( new Value( rest ) );
				}
				else {
					period1.setNormalizedTime( new Value( time1 ) );
					period2.setNormalizedTime( new Value( rest ) );
				}

			}
		}

	}


	/**
	 * Writes TimeBits and then Estimations, each to its own temporary CSV in dir, using the same
	 * inclusive Date range as the conversion. The two parts are independent: an IOException in the
	 * first is logged and the second still runs, and only the files that were written are
	 * returned.
	 */
	private Collection<File> dumpTimeBits( String path, Application application, Value start, Value end ) {

		List<File> files = new ArrayList<File>();

		File dir = path != null ? new File( path ) : null;

		application.log( "dump TimeBits" );

		Query query = Query.create( false, DocumentType.TIME_BIT );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		// Sorting by Date, Job and Start keeps all bits of one day and job next to each other,
		// which TBDump relies on to rebuild one TimeTracking per group.
		query.ascend( "Date" );
		query.ascend( "Job" );
		query.ascend( "Start" );
		SQLDatastore.loadAll( query );

		if ( start != null ) {
			query.add( Query.exp( "Date", ">=", start ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", end ) );
		}

		try {

			File dumpFile = File.createTempFile( "TimeBitDump", ".csv", dir );
			PrintWriter writer = new PrintWriter( dumpFile, "UTF-8" );

			DocumentTemplate template = application.getTemplate( DocumentType.TIME_BIT );

			// The DocumentPool is switched off for the iteration and on again after endIteration.
			DocumentPool pool = DocumentPool.getInstance();

			pool.activate( false );

			TBDump tbDump = new TBDump( writer, template, application );

			application.getDefaultDatastore().query( query, tbDump );

			// endIteration must follow the query, because TBDump writes a group only when the next
			// group starts, and the last group has no successor.
			tbDump.endIteration();

			pool.activate( true );

			writer.flush();

			application.log( "TimeBit dump finished: " + dumpFile.getPath() + " (" + ( tbDump.time / 1000 ) + "s " + tbDump.ttCounter + " TimeTrackings with " + tbDump.tbCounter
					+ " TimeBits)" );

			files.add( dumpFile );

		}
		catch ( IOException ex ) {
			application.log( ex, "could not dump TimeBits" );
		}

		application.log( "dump Estimations" );

		query = Query.create( false, DocumentType.ESTIMATION );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		query.ascend( "Date" );
		query.ascend( "Job" );
		SQLDatastore.loadAll( query );

		if ( start != null ) {
			query.add( Query.exp( "Date", ">=", start ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", end ) );
		}

		try {

			// Estimations use the same column layout as the estimation file of dumpTimeTrackings.
			File dumpFile = File.createTempFile( "TimeBitEstimationDump", ".csv", dir );
			PrintWriter writer = new PrintWriter( dumpFile, "UTF-8" );

			EstimationDump estimationDump = new EstimationDump( writer );

			application.getDefaultDatastore().query( query, estimationDump );

			writer.flush();

			application.log( "Estimation dump finished: " + dumpFile.getPath() + " (" + ( estimationDump.time / 1000 ) + "s " + estimationDump.counter + " Estimations)" );

			files.add( dumpFile );

		}
		catch ( IOException ex ) {
			application.log( ex, "could not dump Estimations" );
		}

		return files;
	}


	/**
	 * Writes one line per Estimation; the constructor writes the head line, so it precedes every
	 * data line.
	 */
	private class EstimationDump implements QueryIterator {

		long time = 0;

		int counter = 0;

		PrintWriter writer;


		public EstimationDump( PrintWriter writer ) {

			this.writer = writer;
			createEstimationHeadLine( writer );

		}


		@Override
		public boolean iterate( Document estimation, boolean useAccessControl ) {

			long start = System.currentTimeMillis();

			// createEstimationLine returns null when both State and TimeToCompletion are null;
			// such rows are skipped but still counted.
			String line = createEstimationLine( estimation );

			if ( line != null ) {
				writer.println( line );
			}

			time += ( System.currentTimeMillis() - start );

			counter++;

			if ( ( counter % 1000 ) == 0 ) {
				estimation.getApplication().log( "Estimation dump: " + counter + " Estimations in " + time / 1000 + "s" );
			}

			return true;
		}

	}


	/**
	 * Rebuilds TimeTrackings from a stream of TimeBits sorted by Date, Job and Start. Consecutive
	 * bits with the same Date and Job form one group, which is wrapped in a TimeTracking and
	 * written through createTrackingLines when a bit with another Date or Job arrives. For
	 * example, bits for day 1 job A at 08:00, day 1 job A at 13:00 and day 1 job B at 09:00 give a
	 * group of two, written when the third bit comes, and a group of one written by endIteration.
	 */
	private class TBDump implements QueryIterator {

		long time = 0;

		/**
		 * Bits seen.
		 */
		int tbCounter = 0;

		/**
		 * Groups written, each one a rebuilt TimeTracking.
		 */
		int ttCounter = 0;

		PrintWriter writer;

		DocumentTemplate template;

		/**
		 * Bits of the group being collected; all share Date and Job with the first element.
		 */
		List<Document> timeBits = new ArrayList<Document>();

		// true if the TimeBit template defines a confirm date
		boolean hasConfirmDate = false;

		private Application application;


		public TBDump( PrintWriter writer, DocumentTemplate template, Application application ) {

			this.writer = writer;
			this.template = template;
			this.application = application;

			// The confirm date flag comes from the template passed in, which dumpTimeBits gives as
			// the TimeBit template.
			hasConfirmDate = template.hasValue( "ConfirmDate" );

			createTrackingHeadLine( writer, template, hasConfirmDate );

		}


		@Override
		public boolean iterate( Document timeBit, boolean useAccessControl ) {

			// The progress check runs before the counters change and is keyed on the number of
			// groups written.
			if ( ( ttCounter % 1000 ) == 0 ) {
				timeBit.getApplication().log( "TimeBit dump: " + ttCounter + " TimeTrackings with " + tbCounter + " TimeBits in " + time / 1000 + "s" );
			}

			tbCounter++;

			long start = System.currentTimeMillis();

			if ( timeBits.isEmpty() ) {
				// skip check
			}
			else {
				// Comparing with the first element is enough, because every bit in the list
				// matched it when it was added.
				Document currentTimeBit = timeBits.get( 0 );
				if ( !currentTimeBit.getValue( "Date" ).equals( timeBit.getValue( "Date" ) ) || !currentTimeBit.getValue( "Job" ).equals( timeBit.getValue( "Job" ) ) ) {
					// start new time tracking, dump current

					ttCounter++;

					List<String> lines = createTrackingLines( new TimeTracking( application, timeBits ), template, hasConfirmDate );

					for ( String line : lines ) {
						writer.println( line );
					}

					timeBits.clear();
				}
			}

			// The current bit always joins the list: either the existing group or the new one that
			// has just started.
			timeBits.add( timeBit );

			time += ( System.currentTimeMillis() - start );

			return true;
		}


		/**
		 * Writes the last group, which iterate holds back because no following bit closes it.
		 */
		public void endIteration() {
			// dump last time tracking
			long start = System.currentTimeMillis();

			ttCounter++;

			List<String> lines = createTrackingLines( new TimeTracking( application, timeBits ), template, hasConfirmDate );

			for ( String line : lines ) {
				writer.println( line );
			}

			timeBits.clear();

			time += ( System.currentTimeMillis() - start );

		}

	}


	/**
	 * Writes all TimeTrackings in the Date range, sorted by Date and Job, into two temporary CSVs:
	 * one line per period in the first, and one line per tracking that has an estimation in the
	 * second. Both files are added only after the dump completes, so an IOException drops both
	 * from the result.
	 */
	private Collection<File> dumpTimeTrackings( String path, Application application, Value start, Value end ) {

		List<File> files = new ArrayList<File>();

		application.log( "dump TimeTrackings" );

		Query query = Query.create( false, "TimeTracking" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		query.ascend( "Date" );
		query.ascend( "Job" );
		SQLDatastore.loadAll( query );

		if ( start != null ) {
			query.add( Query.exp( "Date", ">=", start ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", end ) );
		}

		File dir = path != null ? new File( path ) : null;

		try {

			File dumpFile = File.createTempFile( "TimeTrackingDump", ".csv", dir );
			File estimationDumpFile = File.createTempFile( "TimeTrackingEstimationDump", ".csv", dir );
			PrintWriter writer = new PrintWriter( dumpFile, "UTF-8" );
			PrintWriter estimationWriter = new PrintWriter( estimationDumpFile, "UTF-8" );

			// the confirm date is only dumped if the TimeBit template defines it
			boolean hasConfirmDate = application.getTemplate( DocumentType.TIME_BIT ).hasValue( "ConfirmDate" );

			// Optional columns follow the TimeTracking template, while the confirm date column
			// follows the TimeBit template. The TimeBit dump uses the TimeBit template for both,
			// so the two files line up column for column only when the templates define the same
			// optional fields.
			TTDump ttDump = new TTDump( writer, estimationWriter, application.getTemplate( "TimeTracking" ), hasConfirmDate );

			application.getDefaultDatastore().query( query, ttDump );

			writer.flush();
			estimationWriter.flush();

			application.log( "TimeTracking dump finished: " + dumpFile.getPath() + " (" + ( ttDump.time / 1000 ) + "s " + ttDump.ttCounter + " TimeTrackings with " + ttDump.periodCounter
					+ " Periods and " + ttDump.estimationCounter + " Estimations - " + ttDump.empty + " empty TimeTrackings)" );

			files.add( dumpFile );
			files.add( estimationDumpFile );

		}
		catch ( IOException ex ) {
			application.log( ex, "could not dump TimeTrackings" );
		}

		return files;
	}


	/**
	 * Writes each TimeTracking the way the converter would split it: an estimation line when State
	 * or TimeToCompletion is set, and period lines when there is time or the tracking runs. A
	 * tracking with neither is counted as empty and is still passed to createTrackingLines, inside
	 * a try, so a failure there is only logged.
	 */
	private class TTDump implements QueryIterator {

		long time = 0;

		int documents = 0;

		/**
		 * Trackings that have time or are running.
		 */
		int ttCounter = 0;

		/**
		 * Trackings with no time, not running and no estimation.
		 */
		int empty = 0;

		/**
		 * Lines written for non-empty trackings; lines of empty trackings are not counted here.
		 */
		int periodCounter = 0;

		int estimationCounter = 0;

		PrintWriter writer;

		PrintWriter estimationWriter;

		DocumentTemplate template;

		// true if the TimeBit template defines a confirm date
		boolean hasConfirmDate = false;


		public TTDump( PrintWriter writer, PrintWriter estimationWriter, DocumentTemplate template, boolean hasConfirmDate ) {

			this.template = template;
			this.hasConfirmDate = hasConfirmDate;

			this.writer = writer;
			createTrackingHeadLine( writer, template, hasConfirmDate );

			this.estimationWriter = estimationWriter;
			createEstimationHeadLine( estimationWriter );
		}


		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {

			Application application = document.getApplication();

			documents++;

			long start = System.currentTimeMillis();

			boolean isEstimation = false;

			String estimationLine = createEstimationLine( document );

			if ( estimationLine != null ) {
				isEstimation = true;
				estimationCounter++;
				estimationWriter.println( estimationLine );
			}

			OldTimeTracking timeTracking = new OldTimeTracking( document );

			// A tracking with an estimation but no time writes only its estimation line, just as
			// createTimeBits makes no bits for it.
			if ( document.doubleValue( "Time" ) == 0 && !timeTracking.isRunning() ) {

				if ( !isEstimation ) {
					empty++;
					application.log( "empty TimeTracking document: " + document.debug() );

					try {
						List<String> lines = createTrackingLines( timeTracking, template, hasConfirmDate );
						for ( String line : lines ) {
							writer.println( line );
						}

					}
					catch ( Exception ex ) {
						application.log( ex, "could not create TimeTracking dump entry" );
					}
				}

			}
			else {
				ttCounter++;

				List<String> lines = createTrackingLines( timeTracking, template, hasConfirmDate );
				for ( String line : lines ) {
					periodCounter++;
					writer.println( line );
				}

			}

			time += ( System.currentTimeMillis() - start );

			if ( ( documents % 1000 ) == 0 ) {
				application.log(
						"TimeTracking dump: " + documents + " documents checked - " + ttCounter + " TimeTrackings with " + periodCounter + " Periods and " + estimationCounter
								+ " Estimations in " + time / 1000 + "s" );
			}

			return true;
		}

	}


	/**
	 * Writes the column names for both tracking dumps: 29 fixed columns, then optional ones for
	 * each field the template defines, then ConfirmDate when hasConfirmDate is set. The optional
	 * order here must match the order in which createTrackingLines appends values, or the columns
	 * shift. Every name ends with a semicolon, as every value does.
	 */
	private void createTrackingHeadLine( PrintWriter writer, DocumentTemplate template, boolean hasConfirmDate ) {

		String headLine = "Client;"; 
		headLine += "Rights;";
		headLine += "Date;";
		headLine += "Job;";
		headLine += "Start;";
		headLine += "End;";
		headLine += "Hours;";
		headLine += "IndustrialHours;";
		headLine += "AssessableTime;";
		headLine += "NormalizedTime;";
		headLine += "Open;";
		headLine += "Checked;";
		headLine += "Billed;";
		headLine += "InvoiceHeader;";
		headLine += "InvoiceLine;";
		headLine += "Note;";
		headLine += "InternalNote;";
		headLine += "Customer;";
		headLine += "Location;";
		headLine += "Occupation;";
		headLine += "Ticket;";
		headLine += "PlanPercent;";
		headLine += "NetworkSection;";
		headLine += "TravelType;";
		headLine += "TravelResource;";
		headLine += "Clearance;";
		headLine += "Kilometers;";
		headLine += "Contract;";
		headLine += "CostUnit;";
		if ( template.hasValue( "CheckState" ) ) {
			headLine += "CheckState;";
		}
		if ( template.hasValue( "InvoiceHeader2" ) ) {
			headLine += "InvoiceHeader2;";
		}
		if ( template.hasValue( "Transaction" ) ) {
			headLine += "Transaction;";
		}
		if ( template.hasValue( "Editor" ) ) {
			headLine += "Editor;";
		}
		if ( template.hasValue( "EditDate" ) ) {
			headLine += "EditDate;";
		}
		if ( template.hasValue( "ExportStatus" ) ) {
			headLine += "ExportStatus;";
		}
		if ( template.hasValue( "ExportTAId" ) ) {
			headLine += "ExportTAId;";
		}
		if ( template.hasValue( "ExportStatusMessage" ) ) {
			headLine += "ExportStatusMessage;";
		}
		if ( template.hasValue( "ExportDate" ) ) {
			headLine += "ExportDate;";
		}
		if ( hasConfirmDate ) {
			headLine += "ConfirmDate;";
		}

		writer.println( headLine );

	}


	/**
	 * Builds one semicolon-separated line per period of an old or new TimeTracking, in the column
	 * order of createTrackingHeadLine. For an old tracking, client and rights come from the
	 * tracking document; for a new one, they come from the period's own TimeBit. Values are joined
	 * as text, so a null value appears as null.
	 */
	private List<String> createTrackingLines( OldOrNewTimeTracking timeTracking, DocumentTemplate template, boolean hasConfirmDate ) {

		List<String> lines = new ArrayList<String>();

		String clientId = null;
		String rights = null;

		Document additionalInformation = null;

		// The old tracking's document, and its AdditionalInformation when a confirm date is
		// wanted, are read once before the loop because they are the same for every period.
		if ( timeTracking instanceof OldTimeTracking ) {
			Document document = ( (OldTimeTracking)timeTracking ).getBobData();

			clientId = document.getClientId();
			rights = document.getAccessRights().toString();

			// the confirm date of old time trackings is kept in the additional information
			if ( hasConfirmDate ) {
				additionalInformation = document.getAdditionalInformation( false );
			}
		}

		for ( int i = 0; i < timeTracking.getPeriodCount(); i++ ) {

			DependentTimePeriod period = timeTracking.getDependentPeriod( i );

			// In a new tracking each period is a separate bit, so client and rights are read again
			// for each period.
			if ( timeTracking instanceof TimeTracking ) {
				clientId = ( (TimeTracking)timeTracking ).getTimeBit( i ).getClientId();
				rights = ( (TimeTracking)timeTracking ).getTimeBit( i ).getAccessRights().toString();
			}

			String line = clientId + ";" + rights + ";";
			line += period.getDay() + ";";
			line += timeTracking.getJobId() + ";";

			String startString = null;

			DateTime start = period.getStart();
			if ( start != null ) {
				int hour = start.get( Calendar.HOUR_OF_DAY );
				int minute = start.get( Calendar.MINUTE );

				// Hours and minutes are each padded to two digits, e.g. 9:05 gives 0905 and 14:30
				// gives 1430.
				startString = ( hour < 10 ? ( "0" + hour ) : ( "" + hour ) ) + ( minute < 10 ? ( "0" + minute ) : ( "" + minute ) );
			}

			String endString = null;

			DateTime end = period.getEnd();
			if ( end != null ) {
				int hour = end.get( Calendar.HOUR_OF_DAY );
				int minute = end.get( Calendar.MINUTE );

				endString = ( hour < 10 ? ( "0" + hour ) : ( "" + hour ) ) + ( minute < 10 ? ( "0" + minute ) : ( "" + minute ) );

				// An end of 0000 on a different day of month than the start is written as 2400, so
				// a period from 22:00 to midnight prints 2200 and 2400.
				if ( endString.equals( "0000" ) && start.get( Calendar.DAY_OF_MONTH ) != end.get( Calendar.DAY_OF_MONTH ) ) {
					endString = "2400";
				}
			}

			line += startString + ";";
			line += endString + ";";

			line += period.getHours() + ";";
			// Industrial, assessable and normalized hours are passed through Value.round with six
			// places before printing.
			line += Value.round( period.getIndustrialHours().doubleValue(), 6 ) + ";";

			line += Value.round( timeTracking.getAssessableTime( i ), 6 ) + ";";
			line += Value.round( timeTracking.getNormalizedTime( i ), 6 ) + ";";

			line += period.isOpen() + ";";

			DocumentLink invoice = timeTracking.getInvoice( i );
			DocumentLink invoiceLine = timeTracking.getInvoiceLine( i );
			boolean checked = timeTracking.getChecked( i );
			boolean billed = timeTracking.getBilled( i );

			// For an old tracking, a period without its own invoice falls back to the tracking's
			// header, line and billed flag, the same fallback createTimeBit applies, so both dumps
			// show the invoice a converted bit would carry.
			if ( timeTracking instanceof OldTimeTracking && invoice == null ) {
				Document timeTrackingDocument = ( (OldTimeTracking)timeTracking ).getBobData();
				invoice = timeTrackingDocument.documentLinkValue( "InvoiceHeader" );
				invoiceLine = null;
				if ( timeTrackingDocument.hasValue( "InvoiceLine" ) ) {
					invoiceLine = timeTrackingDocument.documentLinkValue( "InvoiceLine" );
				}
				billed = timeTrackingDocument.booleanValue( "Billed" );
			}

			line += checked + ";";
			line += billed + ";";
			line += invoice + ";";
			line += invoiceLine + ";";

			String note = timeTracking.getNote( i );
			// Null notes become empty strings, all notes are trimmed, and each note is wrapped in
			// single quotes.
			note = note == null ? "" : note.trim();

			String internalNote = timeTracking.getInternalNote( i );
			internalNote = internalNote == null ? "" : internalNote.trim();

			if ( timeTracking instanceof TimeTracking ) {
				// Only new trackings have their line breaks written back as backslash-n, the
				// reverse of fixNote, so a converted note and its source print alike.
				note = StringUtils.change( "\n", "\\n", note );
				internalNote = StringUtils.change( "\n", "\\n", internalNote );
			}

			line += "'" + note + "';";
			line += "'" + internalNote + "';";
			line += timeTracking.getCustomer( i ) + ";";
			line += timeTracking.getLocation( i ) + ";";
			line += timeTracking.getOccupation( i ) + ";";
			line += timeTracking.getTicket( i ) + ";";
			line += timeTracking.getPlanPercent( i ) + ";";
			line += timeTracking.getNetworkSection( i ) + ";";
			line += timeTracking.getTravelType( i ) + ";";
			line += timeTracking.getTravelResource( i ) + ";";
			line += timeTracking.getClearance( i ) + ";";
			line += timeTracking.getKilometers( i ) + ";";
			line += timeTracking.getContract( i ) + ";";
			line += timeTracking.getCostUnit( i ) + ";";
			// Each optional value comes from the tracking document for an old tracking and from
			// the period's TimeBit for a new one, mirroring the copying in createTimeBit.
			if ( template.hasValue( "CheckState" ) ) {

				String checkState = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					checkState = ( (OldTimeTracking)timeTracking ).getBobData().stringValue( "CheckState" );
				}
				else {
					checkState = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "CheckState" );
				}

				line += checkState + ";";
			}

			if ( template.hasValue( "InvoiceHeader2" ) ) {
				DocumentLink invoiceHeader2 = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					invoiceHeader2 = ( (OldTimeTracking)timeTracking ).getBobData().documentLinkValue( "InvoiceHeader2" );
				}
				else {
					invoiceHeader2 = ( (TimeTracking)timeTracking ).getTimeBit( i ).documentLinkValue( "InvoiceHeader2" );
				}
				line += invoiceHeader2 + ";";
			}
			if ( template.hasValue( "Transaction" ) ) {
				String transaction = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					transaction = ( (OldTimeTracking)timeTracking ).getBobData().stringValue( "Transaction" );
				}
				else {
					transaction = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "Transaction" );
				}
				line += transaction + ";";
			}
			if ( template.hasValue( "Editor" ) ) {
				DocumentLink editor = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					editor = ( (OldTimeTracking)timeTracking ).getBobData().documentLinkValue( "Editor" );
				}
				else {
					editor = ( (TimeTracking)timeTracking ).getTimeBit( i ).documentLinkValue( "Editor" );
				}
				line += editor + ";";
			}
			if ( template.hasValue( "EditDate" ) ) {
				DateTime editDate = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					editDate = ( (OldTimeTracking)timeTracking ).getBobData().dateTimeValue( "EditDate" );
				}
				else {
					editDate = ( (TimeTracking)timeTracking ).getTimeBit( i ).dateTimeValue( "EditDate" );
				}
				line += editDate + ";";
			}
			if ( template.hasValue( "ExportStatus" ) ) {
				String exportStatus = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					exportStatus = ( (OldTimeTracking)timeTracking ).getBobData().stringValue( "ExportStatus" );
				}
				else {
					exportStatus = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "ExportStatus" );
				}
				line += exportStatus + ";";
			}
			if ( template.hasValue( "ExportTAId" ) ) {
				String exportTAId = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					exportTAId = ( (OldTimeTracking)timeTracking ).getBobData().stringValue( "ExportTAId" );
				}
				else {
					exportTAId = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "ExportTAId" );
				}
				line += exportTAId + ";";
			}
			if ( template.hasValue( "ExportStatusMessage" ) ) {
				String exportStatusMessage = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					exportStatusMessage = ( (OldTimeTracking)timeTracking ).getBobData().stringValue( "ExportStatusMessage" );
				}
				else {
					exportStatusMessage = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "ExportStatusMessage" );
				}
				line += exportStatusMessage + ";";
			}
			if ( template.hasValue( "ExportDate" ) ) {
				DateTime exportDate = null;
				if ( timeTracking instanceof OldTimeTracking ) {
					exportDate = ( (OldTimeTracking)timeTracking ).getBobData().dateTimeValue( "ExportDate" );
				}
				else {
					exportDate = ( (TimeTracking)timeTracking ).getTimeBit( i ).dateTimeValue( "ExportDate" );
				}
				line += exportDate + ";";
			}

			if ( hasConfirmDate ) {
				String confirmDate = null;
				// For an old tracking the value is Text10, as read in createTimeBit; without that
				// document the column shows null.
				if ( timeTracking instanceof OldTimeTracking ) {
					if ( additionalInformation != null ) {
						confirmDate = additionalInformation.stringValue( "Text10" );
					}
				}
				else {
					confirmDate = ( (TimeTracking)timeTracking ).getTimeBit( i ).stringValue( "ConfirmDate" );
				}
				line += confirmDate + ";";
			}

			lines.add( line );
		}

		return lines;
	}


	/**
	 * Six columns that match createEstimationLine: client, rights, day, job, state and time to
	 * completion.
	 */
	private void createEstimationHeadLine( PrintWriter writer ) {

		String headLine = "Client;"; 
		headLine += "Rights;";
		headLine += "Day;";
		headLine += "Job;";
		headLine += "State;";
		headLine += "TimeToCompletion;";

		writer.println( headLine );

	}


	/**
	 * Returns null when State and TimeToCompletion are both null, which is the exact opposite of
	 * the test in createEstimation, so precisely the documents that would become estimations get a
	 * line.
	 */
	private String createEstimationLine( Document document ) {

		Value state = document.getValue( "State" );
		Value timeToCompletion = document.getValue( "TimeToCompletion" );

		if ( state.isNull() && timeToCompletion.isNull() ) {
			return null;
		}

		String line = document.getClientId() + ";" + document.getAccessRights() + ";";
		line += document.dateValue( "Date" ) + ";";

		// An old TimeTracking holds Job as a plain value, while an Estimation holds a link that is
		// resolved to its first key. If the linked job is not found, the exception is logged and
		// the column shows null.
		if ( document.getType().equals( "TimeTracking" ) ) {
			line += document.stringValue( "Job" ) + ";";
		}
		else {
			Application application = document.getApplication();
			String jobKey = null;
			try {
				jobKey = Links.getFirstKey( application, document.documentLinkValue( "Job" ) );
			}
			catch ( DataNotFoundException ex ) {
				application.log( ex );
			}

			line += jobKey + ";";
		}

		line += state + ";";
		line += timeToCompletion + ";";

		return line;
	}


	/**
	 * Returns the bit's AssessableTime. A null AssessableTime falls back to 0 when
	 * noAssessableTimeIsZero is set and to Time otherwise, and a null bit gives 0. For example, a
	 * null AssessableTime with Time 2.5 gives 2.5, or 0 when the flag is set.
	 */
	public static double getAssessableTime( Document timeBit, boolean noAssessableTimeIsZero ) {
		if ( timeBit != null ) {
			if ( timeBit.getValue( "AssessableTime" ).isNull() ) {
				if ( noAssessableTimeIsZero ) {
					return 0;
				}
				return timeBit.doubleValue( "Time" );
			}
			else {
				return timeBit.doubleValue( "AssessableTime" );
			}
		}
		return 0;
	}


	/**
	 * Combines the bit's Date with its Start text through getTime; an empty Start gives null.
	 */
	public static DateTime getStart( Document timeBit ) {
		String timeString = timeBit.stringValue( "Start" );
		return getTime( timeBit.dateValue( "Date" ), timeString );
	}


	public static DateTime getEnd( Document timeBit ) {
		String timeString = timeBit.stringValue( "End" );
		return getTime( timeBit.dateValue( "Date" ), timeString );
	}


	/**
	 * Reads timeString as HHMM: the first two characters are the hour and the rest are the
	 * minutes, set on a new DateTime built from date, so 0930 gives 09:30 on that day. When
	 * J.notEmpty rejects timeString, the result is null.
	 */
	public static DateTime getTime( DateTime date, String timeString ) {
		DateTime time = null;
		if ( J.notEmpty( timeString ) ) {
			time = new DateTime( date );
			time.set( Calendar.HOUR_OF_DAY, Integer.parseInt( timeString.substring( 0, 2 ) ) );
			time.set( Calendar.MINUTE, Integer.parseInt( timeString.substring( 2 ) ) );
		}
		return time;

	}


	/**
	 * Builds a range closed at both ends from a bit's start and end. A missing start becomes the
	 * date after setMidnight(false). A missing end is the start plus Time converted from hours to
	 * whole minutes: 1.75 hours gives 105 minutes, and 0.3333 hours gives 19.998, which rounds to
	 * 20.
	 */
	public static Range<Date> getStartAndEnd( Document timeBit ) {
		DateTime date = timeBit.dateValue( "Date" );

		DateTime start = getStart( timeBit );
		if ( start == null ) {
			start = new DateTime( date );
			start.setMidnight( false );
		}

		DateTime end = getEnd( timeBit );
		if ( end == null ) {
			double hours = timeBit.doubleValue( "Time" );
			double minutes = hours * 60;

			minutes = Value.round( minutes, 0 );

			end = new DateTime( start );
			end.add( Calendar.MINUTE, (int)minutes );
		}

		return new SimpleRange<Date>( start.getTime(), true, end.getTime(), true );
	}


	/**
	 * Appends one log line per document to today's file, old documents as delete and new ones as
	 * create, in that order. When both collections are null, no file is opened; an IOException is
	 * logged and the remaining lines are skipped.
	 */
	public static void logTimeBitChange( Application application, CollectionDocument oldTimeBits, CollectionDocument newTimeBits, String source ) {

		if ( oldTimeBits != null || newTimeBits != null ) {
			try {
				FileWriter fw = new FileWriter( getLogFile( new DateTime(), true ), true );

				if ( oldTimeBits != null ) {
					for ( Document oldTimeBit : oldTimeBits ) {
						logTimeBitChange( fw, application, oldTimeBit, null, source );
					}
				}

				if ( newTimeBits != null ) {
					for ( Document newTimeBit : newTimeBits ) {
						logTimeBitChange( fw, application, null, newTimeBit, source );
					}
				}

				fw.flush();
				fw.close();
			}
			catch ( IOException ex ) {
				application.log( ex, "could not log time bit change" );
			}
		}

	}


	/**
	 * The single-document form: only a new bit gives create, only an old bit gives delete, and
	 * both give two change lines, old first and then new.
	 */
	public static void logTimeBitChange( Application application, Document oldTimeBit, Document newTimeBit, String source ) {

		if ( oldTimeBit != null || newTimeBit != null ) {
			try {
				FileWriter fw = new FileWriter( getLogFile( new DateTime(), true ), true );

				logTimeBitChange( fw, application, oldTimeBit, newTimeBit, source );

				fw.flush();
				fw.close();
			}
			catch ( IOException ex ) {
				application.log( ex, "could not log time bit change" );
			}
		}

	}


	/**
	 * Returns the daily file under data/archive/timeBit, named timeBit-year-month-day.log with
	 * month and day padded to two digits. Calendar.MONTH counts from 0, hence the +1, so month
	 * index 2 and day 5 give -03-05. The directory is created on every call. An existing file is
	 * returned as it is; a missing one is created empty only when create is true, and otherwise
	 * null is returned.
	 */
	protected static File getLogFile( DateTime date, boolean create ) throws IOException {

		File logPath = new File( Fullname.fullname( "data/archive/timeBit" ) );
		logPath.mkdirs();

		int month = date.get( Calendar.MONTH ) + 1;
		int day = date.get( Calendar.DAY_OF_MONTH );

		File logFile = new File( logPath, "timeBit-" + date.get( Calendar.YEAR )
				+ "-"
				+ ( month < 10 ? ( "0" + month ) : month )
				+ "-"
				+ ( day < 10 ? ( "0" + day ) : day )
				+ ".log" );

		if ( logFile.exists() ) {
			return logFile;
		}

		if ( create ) {
			logFile.createNewFile();
			return logFile;
		}

		return null;
	}


	/**
	 * Formats a bit as date, start - end = time, job key and source, followed by each further
	 * field that the template has and that is not null. IndustrialHours, AssessableTime and
	 * NormalizedTime are rounded to six places. A job that cannot be found is logged and shown as
	 * null, and a null bit gives null.
	 */
	private static String getTimeBitInfo( Document timeBit, String source ) {

		String separator = " | ";

		String info = null;

		if ( timeBit != null ) {
			Application application = timeBit.getApplication();

			String jobKey = null;
			try {
				jobKey = Links.getFirstKey( application, timeBit.documentLinkValue( "Job" ) );
			}
			catch ( DataNotFoundException ex ) {
				application.log( ex );
			}

			info = timeBit.getValue( "Date" ) + separator +
					timeBit.getValue( "Start" ) + " - " +
					timeBit.getValue( "End" ) + " = " +
					Value.round( timeBit.doubleValue( "Time" ), 6 ) + separator +
					"Job: " + jobKey + separator +
					"Source: " + source;

			info += getIfAvailable( timeBit, "Id", separator, false );

			info += getIfAvailable( timeBit, "Note", separator, false );
			info += getIfAvailable( timeBit, "InternalNote", separator, false );
			info += getIfAvailable( timeBit, "IndustrialHours", separator, true );
			info += getIfAvailable( timeBit, "AssessableTime", separator, true );
			info += getIfAvailable( timeBit, "NormalizedTime", separator, true );
			info += getIfAvailable( timeBit, "Running", separator, false );
			info += getIfAvailable( timeBit, "Checked", separator, false );
			info += getIfAvailable( timeBit, "Billed", separator, false );
			info += getIfAvailable( timeBit, "InvoiceHeader", separator, false );
			info += getIfAvailable( timeBit, "InvoiceLine", separator, false );
			info += getIfAvailable( timeBit, "Customer", separator, false );
			info += getIfAvailable( timeBit, "Location", separator, false );
			info += getIfAvailable( timeBit, "Occupation", separator, false );
			info += getIfAvailable( timeBit, "Ticket", separator, false );
			info += getIfAvailable( timeBit, "PlanPercent", separator, false );
			info += getIfAvailable( timeBit, "NetworkSection", separator, false );
			info += getIfAvailable( timeBit, "TravelType", separator, false );
			info += getIfAvailable( timeBit, "TravelResource", separator, false );
			info += getIfAvailable( timeBit, "Clearance", separator, false );
			info += getIfAvailable( timeBit, "Kilometers", separator, false );
			info += getIfAvailable( timeBit, "Contract", separator, false );
			info += getIfAvailable( timeBit, "CostUnit", separator, false );
		}

		return info;
	}


	/**
	 * Returns the separator, field name and value, or an empty string when the template lacks the
	 * field or its value is null, so absent fields leave no gap in the line.
	 */
	private static String getIfAvailable( Document timeBit, String field, String separator, boolean round ) {

		if ( timeBit.hasValue( field ) ) {
			Value value = timeBit.getValue( field );

			if ( value.isNull() ) {
				return "";
			}

			if ( round ) {
				value = new Value( Value.round( value.doubleValue(), 6 ) );
			}

			return separator + field + ": " + value;
		}

		return "";
	}


	/**
	 * Every line starts with application.now() and the application, then the action word; a change
	 * writes the old and the new state as two separate lines.
	 */
	private static void logTimeBitChange( FileWriter fw, Application application, Document oldTimeBit, Document newTimeBit, String source ) throws IOException {

		DateTime date = application.now();

		if ( oldTimeBit == null ) {
			fw.write( date + " " + application + ": create " + getTimeBitInfo( newTimeBit, source ) + "\n" );
		}
		else if ( newTimeBit == null ) {
			fw.write( date + " " + application + ": delete " + getTimeBitInfo( oldTimeBit, source ) + "\n" );
		}
		else {
			fw.write( date + " " + application + ": change " + getTimeBitInfo( oldTimeBit, source ) + "\n" );
			fw.write( date + " " + application + ": change " + getTimeBitInfo( newTimeBit, source ) + "\n" );
		}
	}


	/**
	 * Converts a mixed batch. Each TimeTracking is replaced by its bits and estimation,
	 * AdditionalInformation linked to a TimeTracking is dropped, and every other document passes
	 * through unchanged, all collected in a new CollectionDocument. With save false, nothing is
	 * stored or deleted. With save true, each new document is saved, and the tracking is deleted
	 * only if every save succeeded; a failed delete is only logged.
	 */
	@Override
	public CollectionDocument transformTimeTrackings( CollectionDocument documents, boolean save ) {

		CollectionDocument result = new CollectionDocument( documents.getApplication() );

		for ( Document document : documents ) {

			if ( document.getType().equals( "TimeTracking" ) ) {

				OldTimeTracking timeTracking = new OldTimeTracking( document );
				DocumentLink jobLink = new DocumentLink( "Default", "Job", document.getValue( "Job" ) );

				// Unlike the bulk iterator, this loads the AdditionalInformation for every
				// tracking; it feeds only the ConfirmDate of the bits.
				Document additionalInformation = document.getAdditionalInformation( false );

				// Starts as save and turns false at the first failed save, so the tracking is kept
				// whenever any part of it could not be stored. A tracking that yields no bit and
				// no estimation is still deleted when save is true, with nothing in its place.
				boolean deleteTimeTracking = save;

				CollectionDocument timeBits = createTimeBits( document, additionalInformation, timeTracking, jobLink );

				for ( Document timeBit : timeBits ) {
					result.addDocument( timeBit );

					if ( save ) {
						try {
							timeBit.save( true );
						}
						catch ( Exception ex ) {
							// do not delete time tracking if we could not save
							// even one time bit
							deleteTimeTracking = false;
							document.getApplication().log( ex, "could not save TimeBit for TimeTracking '" + timeTracking + "'" );
						}
					}

				}

				Document estimation = createEstimation( document, jobLink );

				if ( estimation != null ) {
					result.addDocument( estimation );

					if ( save ) {
						try {
							estimation.save( true );
						}
						catch ( Exception ex ) {
							// do not delete time tracking if we could not save
							// even one estimation
							deleteTimeTracking = false;
							document.getApplication().log( ex, "could not save Estimation for TimeTracking '" + timeTracking + "'" );
						}
					}
				}

				if ( deleteTimeTracking ) {

					try {
						document.delete( true, true, "Shredder" );
					}
					catch ( Exception ex ) {
						document.getApplication().log( ex, "could not delete TimeTracking '" + timeTracking + "'" );
					}
				}

			}
			else if ( document.getType().equals( "AdditionalInformation" ) ) {

				DocumentLink link = document.documentLinkValue( "Document" );

				// Only AdditionalInformation whose Document link is a TimeTracking is dropped;
				// every other AdditionalInformation is kept.
				if ( link != null && link.getType().equals( "TimeTracking" ) ) {
					// skip
				}
				else {
					result.addDocument( document );
				}

			}
			else {
				result.addDocument( document );
			}

		}

		return result;
	}


	/**
	 * Returns one unsaved bit per period, or two for a period that crosses midnight; a tracking
	 * with zero Time that is not running gives an empty collection.
	 */
	private CollectionDocument createTimeBits( Document document, Document additionalInformation, OldTimeTracking timeTracking, DocumentLink jobLink ) {

		Application application = document.getApplication();

		CollectionDocument result = new CollectionDocument( application );

		if ( document.doubleValue( "Time" ) != 0 || timeTracking.isRunning() ) {

			for ( int i = 0; i < timeTracking.getPeriodCount(); i++ ) {

				DependentTimePeriod period = timeTracking.getDependentPeriod( i );

				DateTime end = period.getEnd();

				// A split needs a period that is not hours-only, a start and end on different days
				// of the month, and an end other than exactly 00:00. For example, 22:00 to 01:30
				// the next day becomes two bits, while 22:00 to 00:00 stays one.
				if ( !period.isHoursOnly() && period.getStart().get( Calendar.DAY_OF_MONTH ) != end.get( Calendar.DAY_OF_MONTH ) &&
						( end.get( Calendar.HOUR_OF_DAY ) != 0 || end.get( Calendar.MINUTE ) != 0 ) ) {

					application.log( "tracked time expands over two days " + period.getStart() + " - " + period.getEnd() + " - " + period.getName() + " -> will create two time bits" );

					// Both halves start as copies of the period. The first keeps the start and has
					// its end moved with setMidnight(false); the second has its day advanced by
					// one and its start moved with setMidnight(true).
					DependentTimePeriod period1 = new DependentTimePeriod( period );

					DateTime end1 = period1.getEnd();
					end1.setMidnight( false );
					period1.setEnd( end1 );

					DependentTimePeriod period2 = new DependentTimePeriod( period );

					period2.getDay().add( Calendar.DAY_OF_MONTH, 1 );

					DateTime start2 = period2.getStart();
					start2.setMidnight( true );
					period2.setStart( start2 );

					// Assessable and normalized time are shared out separately, and only after
					// both halves have their final bounds, because splitTime reads each half's
					// hours.
					splitTime( period, period1, period2, true );
					splitTime( period, period1, period2, false );

					result.addDocument( createTimeBit( period1, application, jobLink, document, additionalInformation ) );

					result.addDocument( createTimeBit( period2, application, jobLink, document, additionalInformation ) );

				}
				else {
					result.addDocument( createTimeBit( period, application, jobLink, document, additionalInformation ) );
				}

			}
		}

		return result;
	}


	/**
	 * Creates an unsaved Estimation when State or TimeToCompletion is set and returns null
	 * otherwise. It copies client, access rights, Date, the job link, both values and, if the
	 * Estimation template has it, Note.
	 */
	private Document createEstimation( Document document, DocumentLink jobLink ) {

		Document estimation = null;

		Value state = document.getValue( "State" );
		Value timeToCompletion = document.getValue( "TimeToCompletion" );

		if ( !state.isNull() || !timeToCompletion.isNull() ) {
			estimation = document.getApplication().createDocument( DocumentType.ESTIMATION );

			// Omit ID

			estimation.setClientId( document.getClientId() );
			estimation.setAccessRights( document.getAccessRights() );

			estimation.setValue( "Date", document.getValue( "Date" ) );
			estimation.setValue( "Job", jobLink );

			estimation.setValue( "State", state );
			estimation.setValue( "TimeToCompletion", timeToCompletion );

			if ( estimation.hasValue( "Note" ) ) {
				estimation.setValue( "Note", document.getValue( "Note" ) );
			}
		}

		return estimation;
	}

}
