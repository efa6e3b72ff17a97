/*
 * Serves a team-calendar GUI from the settings object, the "TeamCalendar" datastore and session
 * collections. Most view settings are read from and written to the `TeamCalendar2Config` given to
 * the constructor. Entries and holidays are loaded by queries, and each employee's load time is
 * recorded so that `beforeUpdateChanges` and `updateChanges` can decide whether to reload. Entries
 * are moved and resized by whole-day offsets, saved, and reported to the `TeamCalendar` set
 * through `setTeamCalendar`. That call must come before any view creation, move or resize, because
 * all of them use `updateCallback`.
 */
package de.norvovex.calendar.gui5;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.NonStandardLinks;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.teamcalendar.Holiday;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarBackend;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectileTeamCalendarBackend implements TeamCalendarBackend, ApplicationComponent {
	private Application application;
	private TeamCalendar2Config config;
	private TeamCalendarDatastore datastore;
	/**
	 * Null until `setTeamCalendar` is called; passed into every entry view and notified after each
	 * move or resize.
	 */
	private TeamCalendar updateCallback;

	public static final String COLLECTION_CREATEABLE_TYPES = "TeamCalendarCreateableTypes";
	public static final String COLLECTION_VISIBLE_TYPES = "TeamCalendarVisibleTypes";
	public static final String COLLECTION_VIEW_MODES = "TeamCalendarViewModes";
	public static final String COLLECTION_VIEW_CONFIGS = "TeamCalendarViewConfigs";

	public ProjectileTeamCalendarBackend(Application application, TeamCalendar2Config config) {
		this.application = application;
		this.config = config;
		// `config` must already be assigned here, because `updateCollections` reads the available
		// types and view modes from it.
		datastore = TeamCalendarDatastore.getInstance(application);
		updateCollections(application);
	}

	@Override
	public DocumentLink getMainUser() {
		return config.getEmployee();
	}

	@Override
	public ValueList getUsers() {
		return config.getEmployees();
	}

	@Override
	public void setUsers(ValueList users) {
		config.setEmployees(users);
	}

	@Override
	public DocumentLink getViewConfig() {
		return config.getViewConfig();
	}

	@Override
	public boolean getRowsAreDays() {
		return config.getRowsAreDays();
	}

	@Override
	public void setRowsAreDays(Boolean rowsAreDays) {
		config.setRowsAreDays(rowsAreDays);
	}

	@Override
	public void setViewConfig(DocumentLink viewConfig) {
		config.setViewConfig(viewConfig);
	}

	@Override
	public void setUser(DocumentLink user) {
		config.setEmployee(user);
	}

	@Override
	public String getViewMode() {
		return config.getViewMode();
	}

	@Override
	public void setViewMode(Value viewMode) {
		// A null view mode, or one not in the configured list, is ignored and the current mode
		// stays.
		if (viewMode != null && getViewModes().contains(viewMode)) {
			config.setViewMode(viewMode.stringValue());
		}
	}

	@Override
	public ValueList getViewModes() {
		return config.getViewModes();
	}

	@Override
	public String getInterval() {
		return config.getInterval();
	}

	@Override
	public void setInterval(String interval) {
		config.setInterval(interval);
	}

	@Override
	public String getPeriod() {
		return "";
	}

	@Override
	public ValueList getEntryTypes() {
		return config.getEntryTypes();
	}

	@Override
	public void setEntryTypes(ValueList types) {
		config.setEntryTypes(types);
	}

	@Override
	public boolean getFromNow() {
		return config.getFromNow();
	}

	@Override
	public boolean getCompactView() {
		return config.getCompactView();
	}

	@Override
	public DateTime getStart() {
		return application.now();
	}

	/**
	 * Per-employee time in milliseconds of the last load, written by `getEntries` and
	 * `updateChanges`; an employee missing from the map counts as loaded at time 0.
	 */
	private Map<Value, Long> loadTimes = new HashMap<Value, Long>();
	/**
	 * Set by `beforeUpdateChanges` and read by the next `updateChanges`, so the two must be called
	 * in that order.
	 */
	private boolean hasServerChanges = false;

	private long getLoadTimestamp(Value user) {
		Long timestamp = loadTimes.get(user);
		// An employee never loaded yields 0, so any recorded change time above 0 marks them as
		// changed.
		return timestamp != null ? timestamp.longValue() : 0;
	}

	private void setLoadTimestamp(ValueList users) {
		long time = System.currentTimeMillis();
		for (Value user : users) {
			loadTimes.put(user, time);
		}
	}

	private boolean hasChangesInUsers(ValueList users) {
		for (Value user : users) {
			// Change times from `TeamCalendarManager` are compared with the
			// `System.currentTimeMillis` stamps stored here, so both must use the same clock.
			long changeTime = TeamCalendarManager.getLastChange(application.getClientId(), user);
			long loaded = getLoadTimestamp(user);
			if (changeTime > loaded) {
				// Stops at the first changed employee; `getChangesInUsers` does the same test but
				// collects every match.
				return true;
			}
		}
		return false;
	}

	private ValueList getChangesInUsers(ValueList users) {
		ValueList changed = new ValueList();
		for (Value user : users) {
			long changeTime = TeamCalendarManager.getLastChange(application.getClientId(), user);
			long loaded = getLoadTimestamp(user);
			if (changeTime > loaded) {
				changed.add(user);
			}
		}
		return changed;
	}

	@Override
	public void beforeUpdateChanges() {
		hasServerChanges = hasChangesInUsers(getUsers());
	}

	@Override
	public void updateChanges() {

		if (hasServerChanges) {
			// At least one shown employee changed after their last load, so the whole calendar is
			// reloaded in the current GUI transaction.
			updateCallback.reloadAll(((Gui5Application) application).getCurrentTransaction());
		} else {
			// Employees changed since the check in `beforeUpdateChanges` are stamped as loaded
			// without a reload.
			ValueList userChanges = getChangesInUsers(getUsers());
			if (!userChanges.isEmpty()) {
				setLoadTimestamp(userChanges);

			}

		}

	}

	@Override
	public ValueList getEntries(ValueList employees, DateTime start, DateTime end) {
		Query q = Query.create("TeamCalendarEntry");
		q.setDatastore("TeamCalendar");
		String viewMode = getViewMode();
		// The staffing view modes turn on the "Staffing" special property of the query.
		if (viewMode.equals("StaffingView")
				|| viewMode.equals("StaffingGantt")) {
			q.setSpecialProperty("Staffing", new Value(true));
		}
		// Builds one `Employee = x` term per employee and ORs them together, so an entry matches
		// if it belongs to any listed employee.
		QueryExpression[] euqe = new QueryExpression[employees.size()];
		for (int i = 0; i < euqe.length; ++i) {
			euqe[i] = Query.exp("Employee", "=", employees.get(i));
		}
		// Both bounds together keep only entries lying wholly inside the range. For example, an
		// entry spanning the 3rd to the 5th is left out for a range from the 4th to the 10th.
		q.add(Query.exp("Start", ">=", new Value(start)));
		q.add(Query.exp("End", "<=", new Value(end)));
		q.add(Query.or(euqe));

		ValueList entries = application.perform(q).getCollection();
		// Stamps every requested employee as loaded now, so changes recorded before this query no
		// longer count for them.
		setLoadTimestamp(employees);
		return entries;
	}

	@Override
	public List<Holiday> getHoliday(DateTime start, DateTime end) {
		Projectile pj = application.getComponentOfType(Projectile.class);
		Query queryHolidays = Query.create(false, "Holyday");
		// Only holidays of the standard "Filiale" from `Projectile` whose "DateBegin" lies inside
		// the range, both ends inclusive, are returned.
		queryHolidays.add(Query.exp("Filiale", "=", new Value(pj.getStandardFiliale())));
		queryHolidays.add(Query.exp("DateBegin", ">=", new Value(start)));
		queryHolidays.add(Query.exp("DateBegin", "<=", new Value(end)));
		CollectionDocument result = application.perform(queryHolidays);
		List<Holiday> holidayList = new ArrayList<Holiday>();
		for (Document document : result) {
			holidayList.add(new TeamCalendarHoliday(document));
		}
		return holidayList;
	}

	private byte getAccess(Document entry) throws DataNotFoundException, AccessException {
		// Access is taken from the document that the entry's "Link" field points to, not from the
		// entry itself. `checkDocument` is tried first, and the document is loaded only if that
		// gives null.
		DocumentLink link = entry.documentLinkValue("Link");
		Document document = link.checkDocument();
		if (document == null)
			document = application.getDocument(link);
		return document.getAccess();

	}

	@Override
	public Gui5EnabledView createEditView(String entryRef) {
		TeamCalendarEntry view = null;
		DocumentLink teamCalendarEntryLink = null;
		try {
			teamCalendarEntryLink = new DocumentLink(entryRef);
			Document teamCalendarEntry = application.getDocument(teamCalendarEntryLink);
			// Returns null, and builds no view, when the reference is malformed, the document is
			// missing, access fails, or the linked document's access is below 3.
			if (getAccess(teamCalendarEntry) >= 3) {
				view = new TeamCalendarEntry(teamCalendarEntry, config, updateCallback);
				view.createEditView();
			}
		} catch (MalformedDocumentLinkException ex) {
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex) {
		}
		return view;
	}

	@Override
	public Gui5EnabledView createCreateView(Date start, Date end, ValueList user) {
		TeamCalendarEntry view = null;
		try {
			Document newEntry = datastore.createNewEntry(application, start, end, user);
			// If the new entry already has a Type, it is passed through `changeEntryType` before
			// the view is built with `buildView(true)`. Without a Type, only the create view is
			// set up.
			if (!newEntry.getValue("Type").isNull()) {
				TeamCalendarDatastore.getInstance(newEntry.getApplication()).changeEntryType(newEntry);
				view = new TeamCalendarEntry(newEntry, config, updateCallback);
				view.createCreateView();
				view.buildView(true);
			} else {
				view = new TeamCalendarEntry(newEntry, config, updateCallback);
				view.createCreateView();
			}
		} catch (DataNotFoundException ex) {
			// On either exception the failure is logged and null is returned.
			application.log(ex);
		} catch (AccessException ex) {
			application.log(ex);
		}
		return view;
	}

	@Override
	public void move(DocumentLink entryLink, DateTime target, ValueList newUsers, Reply reply) {
		try {
			Document entry = application.getDocument(entryLink);
			// Below access 3 the move is dropped silently; the entry is neither changed nor saved.
			if (getAccess(entry) < 3) {
				return;
			}
			Document oldEntry = application.getDocument(entryLink);
			Value start = entry.getValue("Start");
			Value end = entry.getValue("End");
			ValueList oldUsers = new ValueList(entry.collectionValue("User"));

			if (target != null && !start.isNull()) {
				// The calendar days between the entry's start and the dragged target: Start and End
				// are shifted by that day count, so the entry keeps its length and its times of day.
				DateTime startDay = start.dateValue();
				startDay.setMidnight(false);
				DateTime targetDay = new DateTime(target);
				targetDay.setMidnight(false);
				// Dividing by a 24-hour day and rounding absorbs days of 23 or 25 hours. For
				// example, a target three midnights later across a clock change is 71 hours away,
				// and 71/24 = 2.96 rounds to a shift of 3 days.
				int diff = (int) Math.round((targetDay.getTimeMillis() - startDay.getTimeMillis())
						/ (1000.0 * 60 * 60 * 24));
				if (diff != 0) {
					DateTime date = start.dateTimeValue();
					date.add(Calendar.DAY_OF_MONTH, diff);
					entry.setValue("Start", date);
					// Entries without an End only have their Start shifted.
					if (!end.isNull()) {
						date = end.dateTimeValue();
						date.add(Calendar.DAY_OF_MONTH, diff);
						entry.setValue("End", date);
					}
				}
			}
			// The User list is written only when it differs from the stored one.
			if (!oldUsers.equals(newUsers)) {
				entry.setValue("User", newUsers);
			}

			updateCallback.beforeUpdateChanges();
			// `entryChanged` is called only when `save(true)` returns true, with the copy loaded
			// before the edits and the edited entry.
			if (entry.save(true)) {
				updateCallback.entryChanged(oldEntry, entry, reply);
			}
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex) {
		} catch (DatastoreException ex) {
		} catch (ApplicationException ex) {
		}
	}

	@Override
	public void resize(DocumentLink entryLink, int size, boolean changeEnd, ValueList newUsers, Reply reply) {
		try {
			Document entry = application.getDocument(entryLink);
			if (getAccess(entry) < 3) {
				return;
			}
			// A copy taken before any edit, so `entryChanged` can compare the old and new states.
			Document oldEntry = new Document(entry);
			DateTime start = entry.dateTimeValue("Start");
			DateTime end = entry.dateTimeValue("End");
			ValueList oldUsers = new ValueList(entry.collectionValue("User"));

			// `changeEnd` true drags the end edge, with the Start date as anchor; false drags the
			// start edge, with the End date as anchor. `size` is the day count relative to that
			// anchor.
			if (changeEnd) {
				// For example, with Start Mon 09:00, End Mon 17:00 and size 2, the new End is Wed
				// 17:00: the Start date plus 2 days, keeping End's time of day.
				if (size > 0) {
					DateTime newEnd = new DateTime(start);
					newEnd.add(Calendar.DAY_OF_MONTH, size);
					newEnd.setTime(end.getTimeOnly());
					entry.setValue("End", newEnd);
				} else if (size < 0) {
					DateTime newStart = new DateTime(start);
					newStart.add(Calendar.DAY_OF_MONTH, size);
					DateTime newEnd = new DateTime(start);
					newEnd.setTime(end.getTimeOnly());
					entry.setValue("Start", newStart);
					entry.setValue("End", newEnd);
				} else if (size == 0) {
					DateTime newEnd = new DateTime(start);
					// With size 0 the entry shrinks to the Start day. End keeps its own time only
					// if that time is after Start's time; otherwise End equals Start exactly, so
					// End is never earlier than Start.
					if (start.getTimeOnly().compareTo(end.getTimeOnly()) < 0) {
						newEnd.setTime(end.getTimeOnly());
					}
					entry.setValue("End", newEnd);
				}
			} else {
				// Dragging the start edge past the end flips the range. With size 1 from Start Mon
				// 09:00 and End Mon 17:00, Start becomes Mon 09:00 and End becomes Tue 17:00.
				if (size > 0) {
					DateTime newEnd = new DateTime(end);
					newEnd.add(Calendar.DAY_OF_MONTH, size);
					DateTime newStart = new DateTime(end);
					newStart.setTime(start.getTimeOnly());
					entry.setValue("Start", newStart);
					entry.setValue("End", newEnd);
				} else if (size < 0) {
					// For example, with End Mon 17:00, Start Mon 09:00 and size -2, Start becomes
					// Sat 09:00: End's date minus 2 days, with Start's time of day.
					DateTime newStart = new DateTime(end);
					newStart.add(Calendar.DAY_OF_MONTH, size);
					newStart.setTime(start.getTimeOnly());
					entry.setValue("Start", newStart);
				} else if (size == 0) {
					DateTime newStart = new DateTime(end);
					// The same guard as on the end side: Start keeps its time only if it is
					// earlier than End's, otherwise it equals End.
					if (start.getTimeOnly().compareTo(end.getTimeOnly()) < 0) {
						newStart.setTime(start.getTimeOnly());
					}
					entry.setValue("Start", newStart);
				}
			}
			if (!oldUsers.equals(newUsers)) {
				entry.setValue("User", newUsers);
			}

			updateCallback.beforeUpdateChanges();
			if (entry.save(true)) {
				updateCallback.entryChanged(oldEntry, entry, reply);
			}

		} catch (DataNotFoundException ex) {
		} catch (AccessException ex) {
		} catch (DatastoreException ex) {
		} catch (ApplicationException ex) {
		}
	}

	private void updateCollections(Application application) {
		// Each of the four named collections is refilled in place if it already exists, or created
		// and registered otherwise; every one is limited to the session lifetime.
		ValueList collection = application.getCollectionManager().getCollection(COLLECTION_CREATEABLE_TYPES);
		if (collection == null) {
			collection = new ValueList();
			application.getCollectionManager().setCollection(COLLECTION_CREATEABLE_TYPES, collection);
		} else {
			collection.clear();
		}
		collection.setLifetime(Lifetime.Session);
		for (Document typeConfig : config.getAvailableTypes().values()) {
			// Only the type name of each type marked "Createable" is added, while the
			// visible-types collection below holds the whole type documents.
			if (typeConfig.booleanValue("Createable")) {
				collection.add(typeConfig.stringValue("Type"));
			}
		}

		collection = application.getCollectionManager().getCollection(COLLECTION_VISIBLE_TYPES);
		if (collection == null) {
			collection = new ValueList();
			application.getCollectionManager().setCollection(COLLECTION_VISIBLE_TYPES, collection);
		} else {
			collection.clear();
		}
		collection.setLifetime(Lifetime.Session);
		for (Document typeConfig : config.getAvailableTypes().values()) {
			collection.add(typeConfig);
		}

		collection = application.getCollectionManager().getCollection(COLLECTION_VIEW_MODES);
		if (collection == null) {
			collection = new ValueList();
			application.getCollectionManager().setCollection(COLLECTION_VIEW_MODES, collection);
		} else {
			collection.clear();
		}
		collection.setLifetime(Lifetime.Session);
		collection.addAll(config.getViewModes());

		collection = application.getCollectionManager().getCollection(COLLECTION_VIEW_CONFIGS);
		if (collection == null) {
			collection = new ValueList();
			application.getCollectionManager().setCollection(COLLECTION_VIEW_CONFIGS, collection);
		} else {
			collection.clear();
		}
		collection.setLifetime(Lifetime.Session);
		// The template query in `getViewConfigs` may also save new default templates as a side
		// effect.
		collection.addAll(getViewConfigs());

	}

	private ValueList getViewConfigs() {
		Query query = Query.create(false, "TeamCalendar2Template");
		query.setDistinct(true);
		Projectile pja = application.getComponentOfType(Projectile.class);
		Document user = pja.getUser();
		DocumentLink userLink = user.createDocumentLink();
		ValueList unitLinks = user.collectionValue("Unit");
		DocumentLink roleLink = user.documentLinkValue("DefaultRole");
		CollectionDocument result = application.performQuery(query);
		CollectionDocument filtered = new CollectionDocument(application);
		// A template is kept if it is a default, or if its Users, Units or DefaultRoles name the
		// current user, any of the user's units, or the user's default role.
		for (Document document : result) {
			if (document.booleanValue("Default")) {
				filtered.addDocument(document);
			} else if (NonStandardLinks.containsLink(application, document.collectionValue("Users"), userLink)) {
				filtered.addDocument(document);
			} else if (NonStandardLinks.containsOneLink(application, document.collectionValue("Units"), unitLinks)) {
				filtered.addDocument(document);
			} else if (NonStandardLinks.containsLink(application, document.collectionValue("DefaultRoles"), roleLink)) {
				filtered.addDocument(document);
			}
		}
		result = filtered;
		// After removing every mode that has a default template whose Name equals it, the copied
		// list holds only the view modes that still lack one.
		ValueList viewModes = new ValueList(config.getViewModes());
		for (Document document : result) {
			if (document.booleanValue("Default") && viewModes.contains(document.getValue("Name"))) {
				viewModes.remove(document.getValue("Name"));
			}
		}
		// create a default template for every view mode that has none yet
		if (!viewModes.isEmpty()) {
			for (Value viewMode : viewModes) {
				// Inside this loop `config` names the new template document, not the `config`
				// field.
				Document config = application.create("TeamCalendar2Template");
				config.setValue("Name", viewMode);
				config.setValue("Default", true);
				config.setValue("ViewMode", viewMode);
				String mode = viewMode.stringValue();
				if (mode.equals("StaffingView")
						|| mode.equals("StaffingGantt")) {
					ValueList types = new ValueList();
					// The staffing modes are preset with these two fixed type links; StaffingGantt
					// additionally sets RowsAreDays to false.
					types.add(new DocumentLink(ClientsDatastore.DATASTORE_NAME, "TeamCalendar2Type", new Value(10)));
					types.add(new DocumentLink(ClientsDatastore.DATASTORE_NAME, "TeamCalendar2Type", new Value(8)));
					config.setValue("Types", types);
					if (mode.equals("StaffingGantt")) {
						config.setValue("RowsAreDays", false);
					}
				}
				IndividualAccessRights rights = config.getAccessRights();
				// Owner, relatives, friends and others all get access value 2 on the generated
				// template.
				rights.setOwnerAccess((byte) 2);
				rights.setRelativesAccess((byte) 2);
				rights.setFriendsAccess((byte) 2);
				rights.setOthersAccess((byte) 2);
				config.setAccessRights(rights);
				try {
					config.save(true);
					result.addDocument(config);
				} catch (Exception e) {
					// A template whose save fails is logged and left out of the result, so the
					// same mode is tried again on the next reload.
					application.log("could not create default TeamCalendar2Template '" + config + "'");
				}

			}

		}
		return result.getCollection();
	}

	@Override
	public void setTeamCalendar(TeamCalendar teamCalendar) {
		this.updateCallback = teamCalendar;
	}

	public String getCollectionNameViewModes() {
		return COLLECTION_VIEW_MODES;
	}

	public String getCollectionNameVisibleTypes() {
		return COLLECTION_VISIBLE_TYPES;
	}

	@Override
	public String getCollectionNameViewConfigs() {
		return COLLECTION_VIEW_CONFIGS;
	}

	@Override
	public String getViewConfigTemplate() {
		return "TeamCalendar2Template";
	}

	@Override
	public String getTypeTemplate() {
		return "Clients.TeamCalendar2Type";
	}

	@Override
	public void createViewConfig(String viewMode, String interval, boolean rowsAreDays, ValueList types,
			ValueList employees, DocumentLink user) {
		// Builds an unsaved template whose Users list holds only `user`, and opens it through
		// `application.show`. Nothing is saved here, and a failing show is ignored.
		Document config = application.create("TeamCalendar2Template");
		config.setValue("ViewMode", viewMode);
		config.setValue("Interval", interval);
		config.setValue("RowsAreDays", rowsAreDays);
		config.setValue("Types", types);
		config.setValue("Employees", employees);
		ValueList users = new ValueList();
		users.add(user);
		config.setValue("Users", users);
		try {
			application.show(config);
		} catch (ApplicationException ex) {
		}
	}

	@Override
	public void reload() {
		// Rebuilds all four session collections, including the view-config query and any default
		// templates it creates.
		updateCollections(application);
	}

}
