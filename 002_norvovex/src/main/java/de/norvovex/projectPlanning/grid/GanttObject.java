/*
 * Holds the state and helpers shared by the gantt grid models and declares what each model must
 * provide: date range, columns, data and zone JSON, saving, caching, charts and access checks. The
 * constructor looks up the Projectile, VisualConfig and UserPreferences components once from the
 * document's application and builds a Config; the other methods read these. fillObjectZone turns
 * employee absences and branch holidays into gantt zone objects. It caches both the raw absences
 * and the built JSON across calls and queries again only when a request reaches outside the
 * previous call's range. The gui configuration is stored as one text user preference, named by the
 * subclass's prefix plus configuration.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.calendar.Holiday;
import de.norvovex.gantt.Gantt;
import de.norvovex.gantt.chart.ProcessTimeLine;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.projectPlanning.gui5.Config;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract parent class for all grids related to gantt:
 * ProjectTable and JobList
 */
public abstract class GanttObject {

    /**
     * Parent references
     */
    protected Application application;
    protected Projectile projectile;
    private VisualConfig visual;
    private UserPreferences userPreferences;

    /**
     * gui config values
     */
    private String userPrefPrefix = null;
    /**
     * Wraps the application's customization values; it is read here for absence visibility and
     * filters and by the getters near the end.
     */
    protected Config config;

    /**
     * Helper
     */
    protected SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Saved boundaries and lists for faster zone create
     */
    private Date minStart, maxEnd;
    /**
     * Built holiday zones keyed by cleaned document link; entries are only added, never removed,
     * so every holiday seen so far is returned by each fillObjectZone call.
     */
    private Map<DocumentLink, JSONObject> jCachedHolidays = new HashMap<DocumentLink, JSONObject>();
    /**
     * Raw absences per employee id, as returned by findAbsences for the range of the call that
     * last refetched them; entries are replaced, never cleared.
     */
    private Map<String, DateList<WorkingTime>> cachedAbsences = new HashMap<String, DateList<WorkingTime>>();
    /**
     * Built absence zone per employee id, entity id and day; a cached object is reused as is, so
     * later changes to the caption setting do not change it.
     */
    private Map<SimpleCompoundKey, JSONObject> jCachedAbsences = new HashMap<SimpleCompoundKey, JSONObject>();

    /**
     * Constructor
     */
    public GanttObject(Document document, String userPrefPrefix) {

        this.application = document.getApplication();
        this.userPrefPrefix = userPrefPrefix;
        this.projectile = this.application.getComponentOfType(Projectile.class);
        this.visual = this.application.getComponentOfType(VisualConfig.class);
        this.userPreferences = this.application.getComponentOfType(UserPreferences.class);
        // Each grid model gets its own Config instance.
        this.config = new Config(this.application);

    }

    /**
     * Get start date
     */
    public abstract String getStart();

    /**
     * Get end date
     */
    public abstract String getEnd();

    /**
     * Get columns for every grid
     */
    public abstract String getAllColumns();

    /**
     * Get columns according to user config
     */
    public abstract String getColumns();

    /**
     * Get column names for renaming in gui
     */
    public abstract String getNames();

    /**
     * Create gantt data according to grid
     */
    public abstract JSONObject create(boolean processCache);

    /**
     * Creates zone data according to grid
     */
    public abstract JSONArray createZones(String start, String end);

    /**
     * Saving gantt data according to grid
     */
    public abstract void save(String data);

    /**
     * Caching changes
     */
    public abstract void cacheChange(String data);

    /**
     * Used to add charts to gantt
     */
    public abstract void performChart(int chartID);

    /**
     * Used to open dialog for charts which are not added to gantt
     */
    public abstract void showChartDialogue(View view, int chartID, Application application);

    /**
     * Inherit job fields from process
     */
    public String getInheritJobFields() {
        return "''";
    }

    /**
     * Columns to be initialized in process grid diagram menu
     */
    public String getJobColumnsInProcess() {
        // The default is the text of an empty JSON array.
        return "[]";
    }

    /**
     * Performs action at close
     */
    public boolean close() {
        // The plugin's close callback writes this result back; by default every grid may close.
        return true;
    }

    /**
     * String with valid view modes for this grid type
     */
    public String getViewModes() {
        // null by default; subclasses that support view modes override it.
        return null;
    }

    /**
     * Check if creation of process or process list is allowed
     */
    public abstract boolean allowCreationOf(String grid);

    /**
     * Checks for access rights for given grid
     */
    public abstract boolean getAccess(int access);

    public abstract boolean getAccess(String grid);

    /**
     * Checks what features are limited for gantt grid type
     */
    public abstract boolean getSpecial(String feature);

    /**
     * Checks if grid type should be shown in GUI
     */
    public abstract boolean show();

    /**
     * Collects absence and holiday zones.
     */
    protected JSONArray fillObjectZone(de.norvovex.pmkernel.EntityList<Entity> entityList, List<Employee> employees, Date start, Date end) throws Exception {
        // Zones are collected in order: absences first, then every cached holiday.
        JSONArray data = new JSONArray();

        // Get absence config
        boolean hideAbsences = false;
        // Reads the same text that setConfig stores; a missing preference leaves absences shown,
        // and so does any JSONException while reading menu.hideAbsences.
        Value configPref = userPreferences.get(getUserPrefPrefix() + "configuration");
        if (J.notNull(configPref)) {
            try {
                hideAbsences = (new JSONObject(configPref.toString())).getJSONObject("menu").getBoolean("hideAbsences");
            } catch (JSONException ex) {
            }
        }


        // Query: Absences
        if (!hideAbsences) {

            Employee currentEmployee = projectile.getCurrentEmployee();
            ValueList visibleAbsences = config.getAbsences();
            // Customization switches: absencesManager and absencesTeam limit zones to projects
            // where the current employee is a manager or team member, and absencesCaption picks
            // the absence's own caption over the localized Away label.
            boolean absencesManager = config.getAbsencesManager(),
                    absencesTeam = config.getAbsencesTeam(),
                    absencesCaption = config.getAbsencesCaption();

            for (Employee employee : employees) {
                // Absences are refetched when the employee has none cached or when the range
                // reaches outside the previous call's range. For example, after a call for days 1
                // to 30, a call for days 5 to 20 reuses the cache, while one for days 1 to 40
                // refetches. Because the stored range then becomes days 5 to 20, a later call for
                // days 1 to 30 refetches again.
                if (cachedAbsences.get(employee.getId()) == null || minStart != null && minStart.after(start) || maxEnd != null && maxEnd.before(end)) {
                    cachedAbsences.put(employee.getId(), employee.findAbsences(start, end));
                }

                for (WorkingTime absence : cachedAbsences.get(employee.getId()).values()) {
                    // Only presence values listed in the customization's visible absences become
                    // zones.
                    if (visibleAbsences.contains(new Value(absence.getPresence()))) {

                        WorkingTimeMode mode = absence.getMode();

                        // Start and end both come from the absence's single date, so each zone
                        // spans one day.
                        Date startDate = absence.getDate();

                        Date endDate = absence.getDate();

                        // Each absence is matched against every entity, so one absence can give
                        // zones on several jobs or processes of the same employee.
                        for (Entity entity : entityList) {

                            // ____JOB____
                            if (entity.getEntityType() == EntityType.JOB) {
                                if (J.equal(employee, ((Job) entity).getEmployee())) {
                                    EntityList<Employee> projectManagers = ((Job) entity).getProject().getProjectManagers();
                                    EntityList<Employee> projectTeam = ((Job) entity).getProject().getProjectTeam();
                                    // continue skips only this entity; the absence is still tried
                                    // against the remaining entities.
                                    if (absencesManager && !projectManagers.contains(currentEmployee)) {
                                        continue;
                                    }
                                    if (absencesTeam && !projectTeam.contains(currentEmployee)) {
                                        continue;
                                    }

                                    // The key combines employee, entity and day, so the same
                                    // absence gets a separate cached zone for each entity.
                                    SimpleCompoundKey key = new SimpleCompoundKey(employee.getId(), entity.getId(), startDate);

                                    if (!jCachedAbsences.containsKey(key)) {
                                        JSONObject jObject = new JSONObject();

                                        jObject.put("start", formatter.format(startDate));
                                        jObject.put("end", formatter.format(endDate));
                                        jObject.put("type", "absence");
                                        // Job zones carry the prefix J_ before the entity id and
                                        // process zones carry E_.
                                        jObject.put("eId", "J_" + entity.getId());

                                        if (absencesCaption) {
                                            jObject.put("desc", absence.getCaption(false));
                                        } else {
                                            jObject.put("desc", Loc.name("Away").toString(application));
                                        }

                                        // value and color are set only for the full-day and
                                        // half-day modes; any other mode yields a zone without
                                        // them.
                                        if (mode == WorkingTimeMode.FULL_DAY) { // Full day absence
                                            jObject.put("value", "1.0");
                                            Color color = ProcessTimeLine.getValueBasedAbsenceColor(absence, projectile);
                                            jObject.put("color", "#" + Value.toHex(color));
                                        } else if (mode == WorkingTimeMode.HALF_DAY) { // Half day absence
                                            jObject.put("value", "0.5");
                                            Color color = ProcessTimeLine.getValueBasedAbsenceColor(absence, projectile);
                                            jObject.put("color", "#" + Value.toHex(color));
                                        }

                                        jCachedAbsences.put(key, jObject);
                                    }
                                    data.put(jCachedAbsences.get(key));

                                }

                                // ____PROCESS____
                            } else if (entity.getEntityType() == EntityType.PROCESS) {

                                // We only want to read absences if there is only one associated job
                                EntityList<Job> jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
                                // Processes with zero jobs or with several jobs get no absence
                                // zone, and a single job must belong to this employee.
                                if (jobs.size() == 1 && J.equal(employee, jobs.get(0).getEmployee())) {
                                    EntityList<Employee> projectManagers = jobs.get(0).getProject().getProjectManagers();
                                    EntityList<Employee> projectTeam = jobs.get(0).getProject().getProjectTeam();
                                    if (absencesManager && !projectManagers.contains(currentEmployee)) {
                                        continue;
                                    }
                                    if (absencesTeam && !projectTeam.contains(currentEmployee)) {
                                        continue;
                                    }

                                    SimpleCompoundKey key = new SimpleCompoundKey(employee.getId(), entity.getId(), startDate);

                                    if (!jCachedAbsences.containsKey(key)) {
                                        JSONObject jObject = new JSONObject();

                                        jObject.put("start", formatter.format(startDate));
                                        jObject.put("end", formatter.format(endDate));
                                        jObject.put("type", "absence");
                                        jObject.put("eId", "E_" + entity.getId());

                                        if (absencesCaption) {
                                            jObject.put("desc", absence.getCaption(false));
                                        } else {
                                            jObject.put("desc", Loc.name("Away").toString(application));
                                        }

                                        if (mode == WorkingTimeMode.FULL_DAY) { // Full day absence
                                            jObject.put("value", "1.0");
                                            Color color = ProcessTimeLine.getValueBasedAbsenceColor(absence, projectile);
                                            jObject.put("color", "#" + Value.toHex(color));
                                        } else if (mode == WorkingTimeMode.HALF_DAY) { // Half day absence
                                            jObject.put("value", "0.5");
                                            Color color = ProcessTimeLine.getValueBasedAbsenceColor(absence, projectile);
                                            jObject.put("color", "#" + Value.toHex(color));
                                        }

                                        jCachedAbsences.put(key, jObject);
                                    }
                                    data.put(jCachedAbsences.get(key));

                                }
                            }
                        }
                    }
                }
            }

        }



        // Query: Holidays
        if (minStart == null || minStart.after(start) || maxEnd == null || maxEnd.before(end)) {

            // Runs on the first call or when the range reaches outside the previous one; it
            // matches the standard branch and a DateBegin between start and end inclusive.
            Query queryHolidays = Query.create(false, "Holyday");
            queryHolidays.add(Query.exp("Filiale", "=", new Value(projectile.getStandardFiliale())));
            queryHolidays.add(Query.exp("DateBegin", ">=", new Value(start)));
            queryHolidays.add(Query.exp("DateBegin", "<=", new Value(end)));

            CollectionDocument holidays = application.perform(queryHolidays);

            for (Document docHoliday : holidays) {
                // The cleaned document link identifies a holiday, so holidays built in earlier
                // calls are not built again.
                if (!jCachedHolidays.containsKey(docHoliday.createDocumentLink().clean())) {
                    Holiday holiday = new Holiday(docHoliday);

                    Date date = holiday.getDate().getDate();
                    JSONObject jObject = new JSONObject();

                    jObject.put("type", "holiday");
                    jObject.put("desc", holiday.getDescription());
                    jObject.put("start", formatter.format(date));
                    jObject.put("end", formatter.format(date));

                    // Any mode other than the two below gives a holiday zone without value or
                    // color.
                    if (holiday.getMode() == 2) { // Holiday
                        jObject.put("value", "1.0");
                        jObject.put("color", "#" + Value.toHex(Gantt.HOLIDAY_COLOR));
                    } else if (holiday.getMode() == 1) { // Half holiday
                        jObject.put("value", "0.5");
                        jObject.put("color", "#" + Value.toHex(Gantt.HALF_HOLIDAY_COLOR));
                    }

                    jCachedHolidays.put(docHoliday.createDocumentLink().clean(), jObject);
                }
            }
        }

        // Every cached holiday is appended, including ones fetched for earlier ranges, not only
        // those between start and end.
        for (JSONObject jHoliday : jCachedHolidays.values()) {
            data.put(jHoliday);
        }

        // The range is stored only after both the absence and the holiday checks, so each compares
        // against the previous call's range; storing it earlier would skip the holiday query on
        // the first call.
        minStart = start;
        maxEnd = end;

        return data;
    }

    /**
     * Returns Stringified user preference "configuration"
     */
    public String getConfig() {
        Value config = this.getUserPreferences().get(this.getUserPrefPrefix() + "configuration");
        // Returns the text null when nothing is stored, which parses as a JSON null.
        return config != null ? config.toString() : "null";
    }

    /**
     * Save Stringified user preference "configuration"
     */
    public void setConfig(String config) {
        // Overwrites the whole configuration preference with the frontend text; fillObjectZone
        // reads it back on each call.
        this.getUserPreferences().set(this.getUserPrefPrefix() + "configuration", new Value(config));
    }

    /**
     * Getters and setters
     */
    public UserPreferences getUserPreferences() {
        return this.userPreferences;
    }

    public VisualConfig getVisual() {
        return this.visual;
    }

    public String getUserPrefPrefix() {
        return this.userPrefPrefix;
    }

    /**
     * true reads working hours per day from the standard calendar; false reads them from the user
     * calendar.
     */
    public Double getWorkingDayHours(boolean standardCalendar) {
        Double workingHours;

        if (standardCalendar) {
            workingHours = this.projectile.getStandardCalendar().getWorkingHoursDay();
        } else {
            workingHours = this.projectile.getUserCalendar().getWorkingHoursDay();
        }

        return workingHours;
    }

    /**
     * These getters pass Config's customization values through unchanged.
     */
    public boolean getJobDescriptionEditable() {
        return this.config.getJobDescriptionEditable();
    }

    public boolean getColumnPrevBeforeGantt() {
        return this.config.getColumnPrevBeforeGantt();
    }

    public boolean getUseStandardCalendar() {
        return this.config.getUseStandardCalendar();
    }

    /**
     * General implementation of a compare method
     */
    protected Comparator<String> comparator = new Comparator<String>() {

        @Override
        public int compare(String s1, String s2) {
            // Delegates to StringUtils.compare with fixed options, so all subclasses order strings
            // the same way.
            return StringUtils.compare(s1, s2, true, true, true, true, null);
        }
    };
}
