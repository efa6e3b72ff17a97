/*
 * Holds one user's team calendar settings. It combines a TeamCalendar2 configuration document,
 * chosen by a query that falls back from user to units to default role to any document, with
 * values kept in user preferences under USER_PREF_PREFIX. Most getters read lazily and cache in a
 * field, and setters update both the field and the stored preference. Entry types and employees
 * are kept per view when the view config from getViewConfig lists its own Types or Employees, and
 * in global storage otherwise. Entry type documents are collected by getAllEntryTypes into
 * availableTypes, where getConfig, getType and the Velocity filter and caption scripts look them
 * up.
 */
package de.norvovex.calendar;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.NonStandardLinks;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * TeamCalendar configuration, registered as a component of the application.
 * 
 * The configuration is read from a TeamCalendar2 document matching the
 * current user, the user's units or the user's default role.
 */
public class TeamCalendar2Config implements CalendarConfig,
		ApplicationComponent {

	/**
	 * Fallback for getViewMode only; getInterval uses DEFAULT_PERIOD, while the period field has
	 * no default.
	 */
	private static final String DEFAULT_VIEW_MODE = "TeamFull";
	private static final String DEFAULT_PERIOD = "Month";

	private Application application;

	/**
	 * Built and normalised once by getUserLink; the user document is loaded from it on demand.
	 */
	private DocumentLink userLink;
	private Document userDocument;

	/**
	 * The TeamCalendar2 document found by getConfig(); while it stays null, every call queries
	 * again.
	 */
	private Document config;
	/**
	 * Entry type documents keyed by the string form of their document link; only getAllEntryTypes
	 * fills it.
	 */
	private Map<String, Document> availableTypes = new HashMap<String, Document>();

	private UserPreferences userPreferences;
	private String viewMode;
	private String interval;
	private String period;
	/**
	 * Null means the preference has not been read yet, which is why the wrapper type is used
	 * instead of boolean.
	 */
	private Boolean fromNow;
	private DocumentLink employee;
	/**
	 * Type names of all configured entry types, cached by getAllEntryTypes.
	 */
	private ValueList allEntryTypes;
	private ValueList units;
	/**
	 * Cache of type names for getStringEntryTypes; setStringEntryTypes replaces it, while
	 * setEntryTypes leaves it as it is.
	 */
	private ValueList entryTypes;

	private ValueList globalEmployees;
	private ValueList globalEntryTypes; // used when there is no view config
	/**
	 * Per-view caches keyed by the cleaned view config link, so switching views keeps each view's
	 * own selection.
	 */
	private Map<DocumentLink, ValueList> employeesForView = new HashMap<DocumentLink, ValueList>();
	private Map<DocumentLink, ValueList> entryTypesForView = new HashMap<DocumentLink, ValueList>();

	private Boolean showScheduledHoliday;

	/**
	 * Every preference key starts with this, e.g. the employee is stored under
	 * "projectile.teamCalendar2.employee".
	 */
	private static final String USER_PREF_PREFIX = "projectile.teamCalendar2.";

	/**
	 * @param userPreferences  User preferences for current user.
	 */
	public TeamCalendar2Config(Application application, UserPreferences userPreferences) {
		this.application = application;
		this.userPreferences = userPreferences;
	}

	public DocumentLink getEmployee() {
		if (employee == null) {
			// A stored employee wins over the logged-in user.
			Value value = userPreferences.get(USER_PREF_PREFIX + "employee");
			if (value!= null) {
				employee = value.documentLinkValue();
				try {
					// Loading only checks that the document still exists; if it does not,
					// setEmployee also overwrites the stored preference with the user link.
					application.load(employee);
				}
				catch (DataNotFoundException ex) {
					// user has possibly been deleted since...
					setEmployee(getUserLink());
				}
			}
			else {
				employee = getUserLink();
			}
			try {
				// The link is normalised in both branches, so callers compare standard links; a
				// missing document here surfaces as an unchecked RuntimeException.
				employee = NonStandardLinks.getStandardLink(application, application.getClientId(), employee);
			}
			catch (DataNotFoundException ex) {
				throw new RuntimeException(ex);
			}
		}
		return employee;
	}

	public void setEmployee(DocumentLink employee) {
		this.employee = employee;		
		if (employee != null) {
			userPreferences.set(USER_PREF_PREFIX + "employee", new Value(employee));
		}
		else {
			// Removing the key makes a later fresh read fall back to the user's own link.
			userPreferences.remove(USER_PREF_PREFIX + "employee");
		}
	}

	public ValueList getUnits() {
		if (units == null) {
			units = new ValueList();
			// The preference holds several values, read by index from 0 to count-1; with none
			// stored the result is an empty list, not null.
			int count = userPreferences.count(USER_PREF_PREFIX + "units");
			for (int i = 0; i < count; i++) {
				units.add(userPreferences.get(USER_PREF_PREFIX + "units", i));
			}
		}
		return units;
	}

	public void setUnits(ValueList units) {
		// Old entries are removed before adding, so the stored list is replaced, not extended; a
		// null argument leaves the key empty.
		userPreferences.remove(USER_PREF_PREFIX + "units");
		this.units = units;
		if (units != null) {
			for (Value value : units) {
				userPreferences.add(USER_PREF_PREFIX + "units", value);
			}
		}
	}

	public ValueList getStringEntryTypes() {
		if (entryTypes == null) {
			entryTypes = new ValueList();
			for (Value value : getEntryTypes()) {
				// Each entry from getEntryTypes is a type document link, mapped to its "Type"
				// name; links whose document cannot be fetched are skipped.
				try {
					Document typeDocument = application.getDocument(value.documentLinkValue());
					entryTypes.add(typeDocument.stringValue("Type"));
				}
				catch (BsmException ex) {};
			}
		}
		return entryTypes;
	}

	/**
	 * Different mechanisms for storing/retrieving the allowed entry types are
	 * used:
	 * 
	 * - If the view config has types, the selection stored in user preferences
	 * for that view is used, otherwise the view's types
	 * - Without view config types, the global selection in user preferences is
	 * used; an older preference key is migrated to the global one
	 * - The default setting is the configured default types.
	 */
	public ValueList getEntryTypes() {
		// Starts with the view config's own Types; these are returned only when no stored
		// selection exists for that view.
		ValueList types = new ValueList();
		DocumentLink viewConfig = getViewConfig();
		if (viewConfig != null) {
			try {
				Document config = application.getDocument(viewConfig);
				types.addAll(config.collectionValue("Types"));
			}
			catch (BsmException ex) {}
		}
		// Empty when there is no view config, when fetching it failed, or when it lists no Types;
		// all three use global storage.
		if (types.isEmpty()) {
			// no view config or view config without types: use global storage
			
			boolean update = false;
			if (globalEntryTypes == null) {
				String key = USER_PREF_PREFIX + "entryTypes.global";
				int count = userPreferences.count(key);
				// The global key is tried first; if it has no entries the older "entryTypes" key
				// is read, and update marks that a migration is needed.
				if (count == 0) {
					key = USER_PREF_PREFIX + "entryTypes";
					count = userPreferences.count(key);
					if (count > 0) {
						update = true;
					}
				}
				globalEntryTypes = new ValueList();
				for (int i = 0; i < count; i++) {
					Value value = userPreferences.get(key, i);
					if (value!= null) {
						if (update) {
							// The older key held type names, so each is turned into its type
							// configuration document; names without a matching type are dropped.
							Document type = getConfig(value.stringValue());
							if (type != null) {
								globalEntryTypes.add(type);
							}
						}
						else {
							globalEntryTypes.add(value);
						}
					}
				}
			}
			if (globalEntryTypes.isEmpty()) {
				// Nothing stored: the configured default type names are converted to their type
				// documents.
				for (Value entryType : getDefaultEntryTypes()) {
					globalEntryTypes.add(getConfig(entryType.stringValue()));
				}
			}
			else if (update) {
				// store the migrated types under the global key
				setEntryTypes(globalEntryTypes);
			}
			return globalEntryTypes;
		}
		else {
			// The cleaned link is both the cache key and the key suffix, e.g.
			// "projectile.teamCalendar2.entryTypes." + link.
			DocumentLink link = viewConfig.clean();
			
			ValueList viewTypes = entryTypesForView.get(link);
			if (viewTypes == null) {
				viewTypes = new ValueList();
				// The empty list is cached before reading, so the preferences are read only once
				// per view even if nothing is stored.
				entryTypesForView.put(link, viewTypes);
				String key = USER_PREF_PREFIX + "entryTypes." + link;
				int count = userPreferences.count(key);
				for (int i = 0; i < count; i++) {
					Value value = userPreferences.get(key, i);
					if (value!= null) {
						viewTypes.add(value);
					}
				}
			}
			// A stored selection for the view wins; otherwise the view's own Types are returned
			// below.
			if (! viewTypes.isEmpty()) {
				return viewTypes;
			}
		}		
		return types;
	}

	public ValueList getDefaultEntryTypes() {
		ValueList result = new ValueList();
		// Keeps the names from getAllEntryTypes that also appear in the config's DefaultTypes, in
		// getAllEntryTypes order.
		ValueList defaults = getConfig().collectionValue("DefaultTypes");
		for (Value type : getAllEntryTypes()) {
			if (defaults.contains(type, false)) {
				result.add(type, (byte)1);
			}
		}
		return result;
	}

	/**
	 * @return The type names of all configured entry types
	 */
	public ValueList getAllEntryTypes() {
		if (allEntryTypes == null) {
			// One pass fills both allEntryTypes (names) and availableTypes (documents); types
			// without a "Type" value or whose document is missing are skipped.
			allEntryTypes = new ValueList();
			ValueList types = getConfig().collectionValue("Types");
			for (Value link : types) {
				try {
					Document type = application.load(link.documentLinkValue());
					Value typeName = type.get("Type");
					if (!J.isNull(typeName)) {
						allEntryTypes.add(typeName, (byte)1);
						availableTypes.put(type.createDocumentLink().toString(), type);
					}
				}
				catch (DataNotFoundException ex) {
					// ignore missing type documents
				}
			}
		}
		return allEntryTypes;
	}

	/**
	 * 
	 * @param entryTypes The entry type configurations to be enabled
	 */
	public void setEntryTypes(ValueList entryTypes) {
		try {
			// Uses the same test as getEntryTypes: a view config with non-empty Types gets the
			// per-view key, anything else the global key.
			DocumentLink viewConfig = getViewConfig();
			Document config = null;
			if (viewConfig != null) {
				config = application.getDocument(viewConfig);
			}
			// A BsmException from fetching the view config ends the method silently, so nothing is
			// stored in that case.
			if (config != null && !config.collectionValue("Types").isEmpty()) {			
				DocumentLink link = viewConfig.clean();
				entryTypesForView.put(link, entryTypes);
				String key = USER_PREF_PREFIX + "entryTypes." + link;
				userPreferences.remove(key);
				if (entryTypes != null) {
					for (Value value : entryTypes) {
						userPreferences.add(key, value);
					}
				}
			}
			else {
				globalEntryTypes = entryTypes;
				userPreferences.remove(USER_PREF_PREFIX + "entryTypes.global");
				if (entryTypes != null) {
					for (Value value : entryTypes) {
						userPreferences.add(USER_PREF_PREFIX + "entryTypes.global", value);
					}
				}
			}
		}
		catch (BsmException ex) {}
	}

	public void setStringEntryTypes(ValueList entryTypes) {
		// The argument must not be null, since it is iterated below; each name is mapped to its
		// type document through getConfig(String).
		this.entryTypes = entryTypes;
		
		ValueList links = new ValueList();
		for (Value type : entryTypes) {
			links.add(getConfig(type.stringValue()));
		}
		setEntryTypes(links);
	}

	public Map<String, String> getDurations() {
		// A LinkedHashMap keeps the order Morning, Afternoon, Evening, WholeDay; a period is
		// listed only when both its DurationXStart and DurationXEnd times are set, as "start-end".
		Map<String, String> all = new LinkedHashMap<String, String>();
		String[] periods = new String[] { "Morning", "Afternoon", "Evening",
				"WholeDay" };
		for (int i = 0; i < periods.length; i++) {
			String period = periods[i];
			DateTime start = getConfig().timeValue("Duration" + period + "Start");
			DateTime end = getConfig().timeValue("Duration" + period + "End");
			if (start != null && end != null) {
				all.put(period, start.getTimeString() + "-" + end.getTimeString());
			}
		}
		return all;
	}

	public String getEmployeeCaptionConfig() {
		// Each of these getters returns a fixed default when the config lacks the field:
		// "Name,FirstName", "", false, 4.0 and false.
		return getConfig().has("EmployeeCaption") ? getConfig()
				.stringValue("EmployeeCaption") : "Name,FirstName";
	}

	public String getEmployeePrefixConfig() {
		return getConfig().has("EmployeePrefix") ? getConfig().stringValue(
				"EmployeePrefix") : "";
	}

	public boolean getFixedEntryHeight() {
		return getConfig().has("FixedEntryHeight") ? getConfig().booleanValue(
				"FixedEntryHeight") : false;
	}

	public double getHalfDayDuration() {
		return getConfig().has("HalfDayDuration") ? getConfig().doubleValue(
				"HalfDayDuration") : 4.0;
	}

	public boolean getCompactView() {
		return getConfig().has("CompactView") ? getConfig().booleanValue(
				"CompactView") : false;
	}

	public ValueList getViewModes() {
		return getConfig().collectionValue("Views");
	}

	public String getViewMode() {
		// Read once from preferences; without a stored value DEFAULT_VIEW_MODE "TeamFull" is used.
		if (viewMode == null) {
			Value value = userPreferences.get(USER_PREF_PREFIX + "viewMode");
			if (value != null) {
				viewMode = value.stringValue();
			}
			if (viewMode == null) {
				viewMode = DEFAULT_VIEW_MODE;
			}
		}
		return viewMode;
	}

	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
		if (viewMode!= null) {
			userPreferences.set(USER_PREF_PREFIX + "viewMode", new Value(viewMode));
		}
		else {
			userPreferences.remove(USER_PREF_PREFIX + "viewMode");
		}
	}

	public String getInterval() {
		if (interval == null) {
			Value value = userPreferences.get(USER_PREF_PREFIX + "interval");
			// Falls back to DEFAULT_PERIOD "Month" when no value is stored or J.isEmpty rejects
			// the stored one.
			if (! J.isNull(value)) {
				interval = value.stringValue();
			}
			if (J.isEmpty(interval)) {
				interval = DEFAULT_PERIOD;
			}
		}
		return interval;
	}

	public void setInterval(String period) {
		interval = period;
		if (period != null) {
			userPreferences.set(USER_PREF_PREFIX + "interval", new Value(period));
		}
		else {
			userPreferences.remove(USER_PREF_PREFIX + "interval");
		}
	}

	/**
	 * Held only in memory, unlike interval, which is persisted.
	 */
	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}
	public boolean getFromNow() {
		if (fromNow == null) {
			Value value = userPreferences.get(USER_PREF_PREFIX + "fromNow");
			if (value != null) {
				// Without a stored value the default is true.
				fromNow = value.booleanValue();
			}
			else {
				fromNow = true;
			}
		}
		return fromNow;
	}

	public void setFromNow(boolean fromNow) {
		this.fromNow = fromNow;
		userPreferences.set(USER_PREF_PREFIX + "fromNow", new Value(fromNow));
	}

	/**
	 * Different mechanisms for storing/retrieving employees are used: 
	 * 
	 * - If a view config exists and has "Employees", the employees stored in
	 * user prefs for that view are used, otherwise the view's employees
	 * - Otherwise the global storage in user preferences is used, which applies
	 * to all views without "Employees"; an older preference key is migrated to
	 * the global one
	 * - The user's own employee link is always the first entry of the stored
	 * selections
	 */
	public ValueList getEmployees() {
		// Starts with the view config's own Employees, returned only when no stored selection for
		// that view exists.
		ValueList employees = new ValueList();
		DocumentLink viewConfig = getViewConfig();
		if (viewConfig != null) {
			try {
				Document config = application.getDocument(viewConfig);
				employees.addAll(config.collectionValue("Employees"));
			}
			catch (BsmException ex) {}
		}
		if (employees.isEmpty()) {
			if (globalEmployees == null) {
				boolean update = false;
				String key = USER_PREF_PREFIX + "employees.global";
				int count = userPreferences.count(key);
				// If the global key is empty, the older "employees" key is read and update is set
				// unconditionally, so even with nothing stored the result, just the current
				// employee, is written to the global key.
				if (count == 0) {
					key = USER_PREF_PREFIX + "employees";
					count = userPreferences.count(key);
					update = true;
				}
				globalEmployees = new ValueList();
				// The current employee from getEmployee is always the first entry.
				globalEmployees.add(new Value(getEmployee()));
				for (int i = 0; i < count; i++) {
					Value value = userPreferences.get(key, i);
					if (value != null) {
						try {
							DocumentLink user = value.documentLinkValue();
							// Loading checks that the stored employee still exists before it is
							// added.
							application.load(user);
							globalEmployees.add(new Value(user), (byte)1);
							// The whole list is normalised to standard links after each addition
							// and the variable is reassigned to the result.
							globalEmployees = NonStandardLinks.getStandardLinks(application, globalEmployees);
						}
						catch (DataNotFoundException ex) {
							// ignore non-existing user document when read from persistent storage
							update = true;
						}
					}
				}
				if (update) {
					setEmployees(globalEmployees);
				}
			}
			return globalEmployees;
		}
		else {
			// A view config with Employees: the selection stored under
			// "projectile.teamCalendar2.employees." + link is used.
			DocumentLink link = viewConfig.clean();
			
			ValueList viewEmployees = employeesForView.get(link);
			
			if (viewEmployees == null) {
				viewEmployees = new ValueList();
				// view config has employees: read the stored selection for this view
				employeesForView.put(link, viewEmployees);
				// As in the global case, the current employee comes first.
				viewEmployees.add(new Value(getEmployee()));
				String key = USER_PREF_PREFIX + "employees." + link;
				int count = userPreferences.count(key);
				for (int i = 0; i < count; i++) {
					Value value = userPreferences.get(key, i);
					if (value != null) {
						try {
							DocumentLink user = value.documentLinkValue();
							application.load(user);
							viewEmployees.add(new Value(user), (byte)1);
							viewEmployees = NonStandardLinks.getStandardLinks(application, viewEmployees);
						}
						catch (DataNotFoundException ex) {
							// ignore non-existing user document when read from persistent storage
						}
					}
				}
				// Stored again because getStandardLinks reassigned viewEmployees, so the entry
				// from above may hold an older list.
				employeesForView.put(link, viewEmployees);
			}
			// A size above 1 means at least one stored employee besides the current one; a
			// one-element list falls through to the view's own Employees.
			if (viewEmployees.size() > 1) {
				return viewEmployees;
			}
		}		
		// no stored selection for the view, use the view's employees
		return employees;
	}

	/**
	 * 
	 * @param employees a ValueList with document links to employee docs.
	 */
	public void setEmployees(ValueList employees) {
		try {
			// Mirrors getEmployees: per-view key when the view config lists Employees, otherwise
			// the global key; a BsmException ends the method silently.
			DocumentLink viewConfig = getViewConfig();
			Document config = null;
			if (viewConfig != null) {
				config = application.getDocument(viewConfig);
			}
			if (config != null&& !config.collectionValue("Employees").isEmpty()) {			
				DocumentLink link = viewConfig.clean();
				employeesForView.put(link, employees);
				String key = USER_PREF_PREFIX + "employees." + link;
				userPreferences.remove(key);
				if (employees != null) {
					for (Value value : employees) {
						userPreferences.add(key, value);
					}
				}
			}
			else {
				globalEmployees = employees;
				userPreferences.remove(USER_PREF_PREFIX + "employees.global");
				if (employees != null) {
					for (Value value : employees) {
						userPreferences.add(USER_PREF_PREFIX + "employees.global", value);
					}
				}
			}
		}
		catch (BsmException ex) {}
	}

	public boolean getShowScheduledHoliday() {
		if (showScheduledHoliday== null) {
			// Without a stored value the default is false.
			Value value = userPreferences.get(USER_PREF_PREFIX + "showScheduledHoliday");
			if (value!= null) {
				showScheduledHoliday= new Boolean(value.booleanValue());
			}
			else {
				showScheduledHoliday= new Boolean(false);
			}
		}
		return showScheduledHoliday;
	}

	public void setShowScheduledHoliday(boolean showScheduledHoliday) {
		this.showScheduledHoliday= new Boolean(showScheduledHoliday);
		userPreferences.set(USER_PREF_PREFIX + "showScheduledHoliday", new Value(showScheduledHoliday));
	}

	/**
	 * Reading this method causes all types to be loaded.
	 */
	public Map<String, Document> getAvailableTypes() {
		// Calling getAllEntryTypes first is what fills availableTypes; without it the map could
		// still be empty.
		getAllEntryTypes(); // ensured that all types are read...		
		return availableTypes;
	}

	public Document getType(String link) {
		// The key must be the string form of the type document's link, as created in
		// getAllEntryTypes.
		return getAvailableTypes().get(link);
	}

	public Document getConfig(String type) {
		// Linear search over a HashMap, so with two types of the same name the one returned
		// depends on map order; null when none matches, and type must not be null.
		for (Document config : getAvailableTypes().values()) {
			if (type.equals(config.stringValue("Type"))) {
				return config;
			}
		}
		return null;
	}

	public Map<String, String> getColors() {
		Map<String, String> colors = new HashMap<String, String>();
		String[] names = new String[] { "Highlight", "Today", "Weekend",
				"Holiday", "HalfHoliday" };
		for (String name : names) {
			colors.put(name, getConfig().stringValue("Color" + name));
		}
		return colors;
	}

	/**
	 * 
	 * @return A CollectionDocument listing all templates, based on the
	 * logged-in user's setting
	 */
	public CollectionDocument getTemplates() {
		// Matches templates assigned to the user link, to any of the user's units, or to the
		// user's default role; any one suffices.
		Document employee= getUserDocument();
		Query query = Query.create(true, "TeamCalendar2Template");
		query.setDistinct(true);
		query.add(
			Query.or(
				Query.exp("Users", "CONTAINS", new Value(employee.createDocumentLink())),
				QueryUtils.containsOneOfCollection("Units", employee.collectionValue("Unit")),
				Query.exp("DefaultRoles", "CONTAINS", employee.get("DefaultRole"))
			)
		);
		return application.perform(query);
	}

	public boolean getTemplateEnabled() {
		// These flags are read with no fallback, unlike the getters above that check has() first.
		return getConfig().booleanValue("TemplateEnable");
	}

	public boolean getTemplateCreate() {
		return getConfig().booleanValue("TemplateCreate");
	}

	public boolean getTemplateUpdate() {
		return getConfig().booleanValue("TemplateUpdate");
	}

	public boolean getTemplateGoto() {
		return getConfig().booleanValue("TemplateGoto");
	}

	public boolean getRestrictEmployeesToUnit() {
		return getConfig().booleanValue("RestrictEmployeesToUnit");
	}

	/**
	 * Retrieve configuration. The config that matches the current user is
	 * returned.
	 * 
	 * For this purpose, a progressive approach is used: 1. A specific config
	 * assigned to the current user is loaded 2. A config assigned
	 * to one of the current user's units is loaded 3. A config assigned to
	 * current user's role is loaded 4. Any config is loaded
	 */
	private Document getConfig() {
		if (config == null) {
			// The base query is copied for each step, so conditions from one step do not carry
			// into the next; each step takes the first document of its result.
			Query query = Query.create(false, "TeamCalendar2");
			query.setDatastore("Clients");
			query.setDistinct(true);

			Query tmp = new Query(query);
			tmp.add("Users", "CONTAINS", new Value(getUserLink()));
			CollectionDocument result = application.perform(tmp);
			if (result != null && result.getDocumentCount() > 0) {
				config = result.getDocument(0);
			}

			if (config == null) {
				// Unit is a collection; a config matches if its Units contain any one of the
				// user's units.
				Document user = getUserDocument();
				Value unit = user.get("Unit");
				if (! J.isNull(unit)) {
					Query tmp1 = new Query(query);
					tmp1.add(QueryUtils.containsOneOfCollection("Units", unit.collectionValue()));
					CollectionDocument result1 = application.perform(tmp1);
					if (result1 != null && result1.getDocumentCount() > 0) {
						config = result1.getDocument(0);
					}
				}		
			}

			if (config == null) {
				Document user = getUserDocument();
				Value defaultRole = user.get("DefaultRole");
				if (! J.isNull(defaultRole)) {
					Query tmp1 = new Query(query);
					tmp1.add("DefaultRoles", "CONTAINS", defaultRole);
					CollectionDocument result1 = application.perform(tmp1);
					if (result1 != null && result1.getDocumentCount() > 0) {
						config = result1.getDocument(0);
					}
				}		
			}

			if (config == null) {
				// Last resort: the unrestricted query, so any TeamCalendar2 document is used.
				CollectionDocument result1 = application.perform(query);
				if (result1 != null && result1.getDocumentCount() > 0) {
					config = result1.getDocument(0);
				}		
			}
		}
		return config;
	}

	/**
	 * Convenience method to get the configuration for a certain document
	 */
	public Document getConfig(Document document) {
		// A type config matches when its Type equals the document's type and its Filter script
		// accepts the document; the first such config in map order is returned.
		for (Document config : getAvailableTypes().values()) {
			if (document.getType().equals(config.stringValue("Type"))) {
				if (belongsTo(document, config)) {
					return config;
				}
			}
		}
		return null;
	}

	private boolean belongsTo(Document document, Document typeConfig) {
		// The Filter script signals its answer by setting "ok" in the Velocity context.
		String script = typeConfig.stringValue("Filter");
		Boolean result = null;
		try {
			result = (Boolean) applyVelocityScript(document, script, "ok");
		}
		catch (ClassCastException e) {
			document.getApplication().log(e, "\nTeamCalendar2 configuration: Skript was expected to return a Boolean.\n" + script + "\n");
		}
		// No script, no "ok" value, or a non-Boolean value all count as a match; e.g. an empty
		// Filter makes applyVelocityScript return null, so the result is true.
		return J.isNull(result) ? true : result;
	}

	public DateTime getStart(Document document, Document config) {
		// The config's Start value is the name of the document field that holds the start date.
		return document.dateTimeValue(config.stringValue("Start"));
	}

	public DateTime getEnd(Document document, Document config) {
		Value field = config.get("End");
		// Without an End field the entry ends at its start, so it covers a single point in time.
		if (field != null && !field.isNull()) {
			return document.dateTimeValue(field.stringValue());
		}
		else {
			return getStart(document, config);
		}
	}

	public String getCaption(Document document, Document config) {
		// The Text script sets "text"; if it sets nothing or fails, the document's own caption is
		// used.
		String script = config.stringValue("Text");
		String result = null;
		try {
			result = (String) applyVelocityScript(document, script, "text");
		}
		catch (ClassCastException e) {
			document.getApplication().log(e, "\nTeamCalendar2 configuration: Skript was expected to return a String.\n" + script + "\n");
		}
		return (String) J.onNull(result, document.getCaption(false));
	}

	/**
	 * Compiled templates keyed by the full script text; only scripts that compile are stored, so a
	 * failing script is compiled and logged again on every call.
	 */
	private Map<String, org.apache.velocity.Template> tplCache = new HashMap<String, org.apache.velocity.Template>();

	private Object applyVelocityScript(Document document, String script, String resultProperty) {
		if (J.isEmpty(script)) {
			return null;
		}

		// Scripts can use $document, $application and $user, the last being a Value with the
		// current Projectile user's link.
		VelocityContext context = new VelocityContext();
		context.put("document", document);
		context.put("application", document.getApplication());
		context.put("user", new Value(application.getComponentOfType(Projectile.class).getUser().createDocumentLink()));
		org.apache.velocity.Template tpl = tplCache.get(script);
		if (tpl == null) {
			try {
				tpl = new VelocityComponent().createTemplate(script);
				tplCache.put(script, tpl);
			}
			catch (Exception e) {
				application.log(e, script);
			}
		}
		if (tpl != null) {	
			try {
				// Merging with a null writer renders nothing; only the context variables the
				// script sets matter, and merge errors are ignored.
				tpl.merge(context, null);
			}
			catch (Exception e) {
			}
		}
		return context.get(resultProperty);
	}

	
	public DocumentLink getUserLink() {
		if (userLink == null) {
			// The link is built from the default datastore name, type "Employee" and the login
			// name as key, then normalised.
			userLink= new DocumentLink(application.getDefaultDatastore().getName(), "Employee", new Value(application.getUser().getName()));
			try {
				userLink= NonStandardLinks.getStandardLink(application, application.getClientId(), userLink);
			}
			catch (DataNotFoundException ex) {
				throw new RuntimeException(ex);
			}
		}
		return userLink;
	}

	public Document getUserDocument() {
		if (userDocument == null) {
			try {
				// On a missing document the field stays null, so callers get null and the load is
				// retried on the next call.
				userDocument = application.load(getUserLink());
			}
			catch (DataNotFoundException e) {
			}
		}
		return userDocument;
	}

	public static String getIcon(Document config) {
		String icon = null;
		Value value = config.getValue("Icon");
		// An explicit, non-empty Icon wins; otherwise the type's default template icon, or
		// "windmill", becomes e.g. "images/windmill_i1_16.gif".
		if (value!= null && ! value.isNull() && ! J.isEmpty(value.stringValue())) {
			icon = value.stringValue();
		}
		if (icon == null) {
			DocumentTemplate template = Templates.getTemplate(config.getApplication(), "Default",  config.stringValue("Type"));
			icon = (String) J.onNull(template != null ? template.getIcon() : null, "windmill");
			icon = "images/" + icon + "_i1_16.gif";
		}
		return icon;
	}

	/**
	 * 
	 * @param type
	 * @return Returns the color as hex string. 
	 * If the configuration specifies a color, that is returned. 
	 * If no color is specified for a document type, the default color for 
	 * the type is returned (as defined in TeamCalendarModel).
	 * If the type is unknown, null is returned. 
	 */
	public static String getColor(Document type) {
		Value value = type.getValue("Color");
		// An explicit non-empty Color wins; otherwise a built-in colour per type name is returned
		// as "#" plus hex, and unknown names give null.
		if (value!= null && ! value.isNull() && ! J.isEmpty(value.stringValue())) {
			return value.stringValue();
		}
		else {
			Color color = null;
			String name = type.stringValue("Type");
			if ("TimeEntry".equals(name)) {
				color = TeamCalendarModel.TIME_ENTRY_COLOR;
			}
			else if ("WorkingTime".equals(name)) {
				color = TeamCalendarModel.WORKING_TIME_COLOR;
			}
			else if ("Action".equals(name)) {
				color = TeamCalendarModel.ACTION_COLOR;
			}
			else if ("Holiday".equals(name)) {
				color = TeamCalendarModel.HOLIDAY_COLOR;
			}
			else if ("Milestone".equals(name)) {
				color = TeamCalendarModel.MILESTONE_COLOR;
			}
			else if ("Todo".equals(name)) {
				color = TeamCalendarModel.TODO_COLOR;
			}
			else if ("Job".equals(name)) {
				color = TeamCalendarModel.JOB_COLOR;
			}
			else if ("Delegation".equals(name)) {
				color = TeamCalendarModel.DELEGATION_COLOR;
			}
			return color != null ? "#" + Value.toHex(color) : null;
		}
	}
	
	/**
	 * @return Name of the Velocity template used for rendering the calendar
	 */
	public String getVelocityTemplate() {
		return "teamcalendar";
	}

	public DateTime getStart() {
		// Both range getters return null on every call.
		return null;
	}

	public DateTime getEnd() {
		return null;
	}

	public static TeamCalendar2Config getInstance(Application application) {
		// Returns the instance registered as an application component.
		return application.getComponentOfType(TeamCalendar2Config.class);
	}

	private DocumentLink viewConfig = null;
	public DocumentLink getViewConfig() {
		// Only resolved when application.gui5() is true; otherwise it stays null, which sends
		// entry types and employees to global storage.
		if (viewConfig == null && application.gui5()) {
			Value value = userPreferences.get(USER_PREF_PREFIX + "viewConfig");
			if (value!= null) {
				viewConfig = value.documentLinkValue();
			}
			if (viewConfig == null) {
				// Without a stored view config, the TeamCalendar2Template named "TeamFull" with
				// Default set is used; this choice is cached in the field but not written to
				// preferences.
				Query query = Query.create(false, "TeamCalendar2Template");
				query.add(Query.exp("Name", "=", new Value("TeamFull")));
				query.add(Query.exp("Default", "=", new Value(true)));
				SQLDatastore.earlyLoad(query, "Name");
				SQLDatastore.earlyLoad(query, "Default");
				Document defaultViewConfig = application.getDefaultDatastore().query(query).get(0);
				viewConfig = defaultViewConfig.createDocumentLink();
			}
		}
		return viewConfig;
	}

	public void setViewConfig(DocumentLink viewConfig) {
		// The per-view caches are not cleared, since they are keyed by link and each view keeps
		// its own selection.
		this.viewConfig = viewConfig;
		if (viewConfig != null) {
			userPreferences.set(USER_PREF_PREFIX + "viewConfig", new Value(viewConfig));
		}
		else {
			userPreferences.remove(USER_PREF_PREFIX + "viewConfig");
		}
	}

	private Boolean rowsAreDays = null;
	public boolean getRowsAreDays() {
		if (rowsAreDays == null) {
			Value value = userPreferences.get(USER_PREF_PREFIX + "rowsAreDays");
			if (! J.isNull(value)) {
				// Without a stored value the default is true.
				rowsAreDays = value.booleanValue();
			}
			else {
				rowsAreDays = true;
			}
		}
		return rowsAreDays;
	}

	public void setRowsAreDays(Boolean rowsAreDays) {
		this.rowsAreDays = rowsAreDays;
		if (rowsAreDays != null) {
			// The cast unboxes the non-null Boolean so the boolean Value constructor is used.
			userPreferences.set(USER_PREF_PREFIX + "rowsAreDays", new Value((boolean) rowsAreDays));
		}
		else {
			userPreferences.remove(USER_PREF_PREFIX + "rowsAreDays");
		}
	}

}
