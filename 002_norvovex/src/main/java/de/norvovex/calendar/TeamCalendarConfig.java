/*
 * Holds the team calendar's settings and keeps each one in the user's preferences under keys that
 * start with "projectile.teamCalendar.". Most getters load lazily: a null field means "not loaded
 * yet", so the first call reads the preference, falls back to a default when nothing usable is
 * stored, and caches the result. Setters assign the field and write the preference at once, so a
 * change survives into the next session. Start and end are the exception: they are never stored
 * but derived from the period by calculateStartEnd, which the constructor runs and the controller
 * runs again when they are missing.
 */
package de.norvovex.calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.modules.appointments.CalendarViewMode;

import java.util.Calendar;

public class TeamCalendarConfig implements CalendarConfig,
        ApplicationComponent, InstantiatingComponent {
    
    /**
     * Fallback for getViewMode when no mode is stored or the stored name is not recognised.
     */
    private static final CalendarViewMode DEFAULT_VIEW_MODE =
            CalendarViewMode.TEAM_FULL;

    /**
     * Fallback for getPeriod, and through calculateStartEnd it sets the initial start and end for
     * a user with no stored period.
     */
    private static final NamedPeriod DEFAULT_PERIOD = NamedPeriod.NEXT_MONTH;
    
    private DateTime start;
    private DateTime end;
    private DocumentLink employee;
    private ValueList units;
    private ValueList projectStates;
    private CalendarViewMode viewMode;
    private UserPreferences userPreferences;
    private LocalTime localTime;
    private ValueList entryTypes;
    private CollectionManager collectionManager;
    /**
     * Every preference key is this prefix plus the setting's name, for example
     * "projectile.teamCalendar.viewMode".
     */
    private static final String USER_PREF_PREFIX = "projectile.teamCalendar.";
    private static final String TEAM_TEMPLATE = "teamcalendar";
    /**
     * Fallback returned by getHourMode when no hour mode is stored.
     */
    public static final String DEFAULT_HOUR_MODE = "9-19";
    
    private NamedPeriod period;
    private ValueList employees;
    private Boolean addInvited;
    private String hourMode;
    private Boolean showScheduledHoliday;
    /**
     * Rebuilt on every getReportColumns call; the getter never returns the previously assigned
     * array.
     */
    private DateTime[] reportColumns;
    private String display;
    
    /**
     * Constructor.
     *
     * @param userPreferences User Pref Doc.
     * @param localTime       Aktuelle Zeit.
     */
    public TeamCalendarConfig(UserPreferences userPreferences,
            LocalTime localTime, CollectionManager collectionManager) {

        this.userPreferences = userPreferences;
        this.localTime = localTime;
        this.collectionManager = collectionManager;
        // Must run after userPreferences and localTime are assigned, because it reads the stored
        // period and the current time.
        calculateStartEnd();
    }

    
    public DateTime getStart() {

        return start;
    }

    
    public void setStart(DateTime start) {
        
        this.start = start;
    }

    
    public DateTime getEnd() {

        return end;
    }

    
    public void setEnd(DateTime end) {
        
        this.end = end;
    }

    
    public DocumentLink getEmployee() {
        
        // This value is not cached: while the field is null, each call reads the preference again.
        // Because setEmployee(null) skips the write, the previously stored link comes back here
        // after such a call.
        if (employee == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX +
                    "employee");
            if (value != null) {
                return value.documentLinkValue();
            }
            else {
                return null;
            }
        }
        else {
            return employee;
        }
    }

    
    public void setEmployee(DocumentLink employee) {

        this.employee = employee;
        if (employee != null) {
            userPreferences.set(USER_PREF_PREFIX + "employee",
                    new Value(employee));
        }
    }
    
    
    public ValueList getUnits() {

        // The stored list is multi-valued: count gives the number of entries and get(key, i) reads
        // them in order. With nothing stored the result is an empty list, and that empty list is
        // cached.
        if (units == null) {
            int count = userPreferences.count(USER_PREF_PREFIX + "units");
            units = new ValueListImpl();
            for (int i = 0; i < count; i++) {
                units.add(userPreferences.get(USER_PREF_PREFIX + "units", i));
            }
        }
        return units;
    }

    
    public void setUnits(ValueList units) {
        
        this.units = units;
        // Removing first makes the stored list a replacement rather than an append. A null
        // argument throws NullPointerException in the loop, after the stored entries are already
        // gone.
        userPreferences.remove(USER_PREF_PREFIX + "units");
        for (Value value : units) {
            userPreferences.add(USER_PREF_PREFIX + "units", value);
        }
    }
    
    @SuppressWarnings("deprecation")
	public ValueList getEntryTypes() {
    	
    	if(entryTypes == null) {
    		// has() separates "never set" from "set to an empty list": a user who deselected every
    		// type keeps an empty list, while a user with no stored entry gets the whole
    		// AppointmentChartEntryTypes collection.
    		if(userPreferences.has(USER_PREF_PREFIX + "entryTypes")) {
    			int count = userPreferences.count(USER_PREF_PREFIX + "entryTypes");
    			entryTypes = new ValueListImpl();
    			for (int i = 0; i < count; i++) {
    				entryTypes.add(userPreferences.get(USER_PREF_PREFIX + "entryTypes", i));
    			}
    		}
    		else {
    			entryTypes = new ValueListImpl();
    			//--- Collection AppointmentChartEntryTypes laden
    			entryTypes.addAll(collectionManager.getCollection("AppointmentChartEntryTypes"));
    		}
    	}
    	return entryTypes;
    }
    
    
    @SuppressWarnings("deprecation")
	public void setEntryTypes(ValueList entryTypes) {
    	
    	this.entryTypes = entryTypes;
    	// Same replace-then-add pattern as setUnits; a null list fails in the loop after the
    	// remove.
    	userPreferences.remove(USER_PREF_PREFIX + "entryTypes");
    	for (Value value : entryTypes) {
    		userPreferences.add(USER_PREF_PREFIX + "entryTypes", value);
    	}
    	
    }
    

    
    public CalendarViewMode getViewMode() {

        if (viewMode == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "viewMode");
            if (value != null) {

                // forName throws ClassNotFoundException for an unknown stored name; it is
                // swallowed so the code below falls back to DEFAULT_VIEW_MODE.
                try {
                    viewMode = CalendarViewMode.forName(value.stringValue());
                } catch (ClassNotFoundException ex) {
                }
            }
            if (viewMode == null) {
                viewMode = DEFAULT_VIEW_MODE;
            }
        }
        return viewMode;
    }

    
    public void setViewMode(CalendarViewMode viewMode) {
        
        this.viewMode = viewMode;
        // A null mode clears the field but leaves the stored name, so the next getViewMode reloads
        // that stored mode.
        if (viewMode != null) {
            userPreferences.set(USER_PREF_PREFIX + "viewMode",
                    new Value(viewMode.getName()));
        }
    }

    
    public String getVelocityTemplate() {

        // Fixed template name; no stored setting affects it.
        return TEAM_TEMPLATE;
    }
    
    
    public NamedPeriod getPeriod() {
        
        if(period == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "period");
            if (value != null) {

                // An unknown stored period name is ignored here, and NEXT_MONTH is used instead.
                try {
                    period = NamedPeriod.forName(value.stringValue());
                } catch (ClassNotFoundException ex) {
                }
            }
            if(period == null) {
                period = DEFAULT_PERIOD;
            }
        }
        return period;
    }
    
    
    public String getHourMode() {
        
        if(hourMode == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "hourMode");
            if(value != null) {
                hourMode = value.stringValue();
            }
            // Covers both a missing preference and a stored value whose stringValue is null.
            if(hourMode == null) {
                hourMode = DEFAULT_HOUR_MODE;
            }
        }
        return hourMode;
    }
    
    
    public void setHourMode(String hourMode) {
        
        this.hourMode = hourMode;
        if(hourMode != null) {
            userPreferences.set(USER_PREF_PREFIX + "hourMode",
                    new Value(hourMode));
        }
    }
    

    
    /**
     * Only the period is changed; start and end stay as they are until calculateStartEnd is
     * called, as onChange_Period does right after storeParameters.
     */
    public void setPeriod(NamedPeriod period) {

        this.period = period;
        if(period != null) {
            userPreferences.set(USER_PREF_PREFIX + "period",
                    new Value(period.getName()));
        }
    }

    
    /**
     * Turns the period into concrete dates relative to localTime.now(). Open-ended periods are
     * given fixed windows: UNTIL_NOW uses the range createPeriod gives for LAST_YEAR,
     * UNTIL_YESTERDAY uses that same range with its end moved back one day from now, and FROM_NOW
     * uses the NEXT_YEAR range. Every other period keeps the first createPeriod result.
     */
    public void calculateStartEnd() {
        
        NamedPeriod period = getPeriod();

        TimePeriod timePeriod = DateUtils.createPeriod(period, localTime.now());
        
        if(period == NamedPeriod.UNTIL_NOW || period == NamedPeriod.UNTIL_YESTERDAY) {
            timePeriod = DateUtils.createPeriod(NamedPeriod.LAST_YEAR,
                    localTime.now());
        }
        // Runs after the UNTIL_YESTERDAY case has already switched timePeriod to the LAST_YEAR
        // range, so only the end date is changed here.
        if(period == NamedPeriod.UNTIL_YESTERDAY) {
            DateTime yesterday = new DateTime(localTime.now());
            yesterday.add(Calendar.DATE,-1);
            timePeriod.setEnd(yesterday);
        }
        if(period == NamedPeriod.FROM_NOW) {
            timePeriod = DateUtils.createPeriod(NamedPeriod.NEXT_YEAR,
                    localTime.now());
        }
        
        // The setters only assign fields, so the derived dates are not written to the preferences.
        setStart(timePeriod.getStart());
        setEnd(timePeriod.getEnd());
    }
    
    
    public ValueList getEmployees() {
        
        if(employees == null) {
            // Same indexed loading as getUnits; with nothing stored the result is an empty, cached
            // list.
            int count = userPreferences.count(USER_PREF_PREFIX + "employees");
            employees = new ValueListImpl();
            for (int i = 0; i < count; i++) {
                employees.add(userPreferences.get(USER_PREF_PREFIX +
                        "employees", i));
            }
        }
        return employees;
    }
    
    
    public void setEmployees(ValueList employees) {
        
        this.employees = employees;
        userPreferences.remove (USER_PREF_PREFIX + "employees");
        for (Value value : employees) {
            userPreferences.add(USER_PREF_PREFIX + "employees", value);
        }
    }
    
    
    public boolean getAddInvited() {
        
        // A null wrapper means "not loaded"; a missing preference yields false, which is then
        // cached.
        if(addInvited == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "addInvited");
            if(value != null) {
                addInvited = new Boolean(value.booleanValue());
            }
            else {
                addInvited = new Boolean(false);
            }
        }
        return addInvited.booleanValue();
    }
    
    
    public void setAddInvited(boolean addInvited) {
        
        this.addInvited = new Boolean(addInvited);
        // Unlike the object-valued setters, this one always writes, because a primitive boolean
        // cannot be null.
        userPreferences.set(USER_PREF_PREFIX + "addInvited",
                new Value(addInvited));
    }
    
    
    public boolean getShowScheduledHoliday() {
        
        if(showScheduledHoliday == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "showScheduledHoliday");
            if(value != null) {
                showScheduledHoliday = new Boolean(value.booleanValue());
            }
            else {
                showScheduledHoliday = new Boolean(false);
            }
        }
        // Loads lazily like getAddInvited and defaults to false.
        return showScheduledHoliday.booleanValue();
    }
    
    
    public void setShowScheduledHoliday(boolean showScheduledHoliday) {
        
        this.showScheduledHoliday = new Boolean(showScheduledHoliday);
        userPreferences.set(USER_PREF_PREFIX + "showScheduledHoliday",
                new Value(showScheduledHoliday));
    }
    
    
    /**
     * Builds five column times with the defaults 8, 11, 14, 17 and 20 o'clock. Each default is
     * replaced by its stored preference reportColumn1 to reportColumn5 when present. Nothing is
     * cached: the preferences are read again on every call, so a stored column always takes
     * effect, and a missing one keeps its hour default.
     */
    public DateTime[] getReportColumns() {
        
        DateTime t1 = new DateTime();
        t1.setMidnight(false);
        t1.set(Calendar.HOUR_OF_DAY, 8);
        DateTime t2 = new DateTime();
        t2.setMidnight(false);
        t2.set(Calendar.HOUR_OF_DAY, 11);
        DateTime t3 = new DateTime();
        t3.setMidnight(false);
        t3.set(Calendar.HOUR_OF_DAY, 14);
        DateTime t4 = new DateTime();
        t4.setMidnight(false);
        t4.set(Calendar.HOUR_OF_DAY, 17);
        DateTime t5 = new DateTime();
        t5.setMidnight(false);
        t5.set(Calendar.HOUR_OF_DAY, 20);
        
        // Stored column times replace the defaults wherever they are present.
        {
            Value value = userPreferences.get(USER_PREF_PREFIX + "reportColumn1");
            if(value != null) {
                t1 = value.dateTimeValue();
            }
            value = userPreferences.get(USER_PREF_PREFIX + "reportColumn2");
            if(value != null) {
                t2 = value.dateTimeValue();
            }
            value = userPreferences.get(USER_PREF_PREFIX + "reportColumn3");
            if(value != null) {
                t3 = value.dateTimeValue();
            }
            value = userPreferences.get(USER_PREF_PREFIX + "reportColumn4");
            if(value != null) {
                t4 = value.dateTimeValue();
            }
            value = userPreferences.get(USER_PREF_PREFIX + "reportColumn5");
            if(value != null) {
                t5 = value.dateTimeValue();
            }
        }
            
        // The array is new on every call, so a caller changing its entries does not affect the
        // next result.
        reportColumns = new DateTime[5];
        reportColumns[0] = t1;
        reportColumns[1] = t2;
        reportColumns[2] = t3;
        reportColumns[3] = t4;
        reportColumns[4] = t5;
        return reportColumns;
    }
    
    
    public void setReportColumns(DateTime[] columns) {
        
        reportColumns = columns;
        // Writes exactly five keys, and index i goes to key i+1. An array shorter than five throws
        // ArrayIndexOutOfBoundsException, after the keys before it have been written; entries past
        // the fifth are ignored.
        for(int i=0;i<5;i++){
            userPreferences.set(USER_PREF_PREFIX + "reportColumn" + (i+1),
                    new Value(columns[i]));
        }
    }
    
    
    public String getDisplay() {
        
        if(display == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "display");
            if(value != null) {
                display = value.stringValue();
            }
            else {
                // With nothing stored, the display defaults to PDF.
                display = OutputFormat.PDF.toString();
            }
        }
        return display;
    }

    
    public void setDisplay(String display) {
        
        // A null argument is stored as HTML, which differs from the PDF that getDisplay uses when
        // nothing is stored.
        if(display == null) {
            display = OutputFormat.HTML.toString();
        }
        this.display = display;
        userPreferences.set(USER_PREF_PREFIX + "display",
                new Value(display));
    }
    
    
    //------------------------------------------------------------
    //
    //  R E L E V A N T    P R O J E C T    S T A T E S
    //
    //------------------------------------------------------------
    
    
    public ValueList getRelevantProjectStates() {

        // The key is lower-case "projectstates", unlike the other camel-case keys; loading and the
        // empty result work as in getUnits.
        if (projectStates == null) {
            int count = userPreferences.count(USER_PREF_PREFIX +
                    "projectstates");
            projectStates = new ValueListImpl();
            for (int i = 0; i < count; i++) {
                projectStates.add(userPreferences.get(USER_PREF_PREFIX +
                        "projectstates", i));
            }
        }
        return projectStates;
    }


    public void setRelevantProjectStates(ValueList projectStates) {

        this.projectStates = projectStates;
        userPreferences.remove(USER_PREF_PREFIX + "projectstates");
        // A null list is accepted here: the stored states are removed and the field becomes null,
        // so the next getter call loads an empty list.
        if (this.projectStates != null) {
            for (Value value : projectStates) {
                userPreferences.add(USER_PREF_PREFIX + "projectstates", value);
            }
        }

    }
    
    /**
     * Looks up the boolean property AddAutomaticlyInviterToUsers on the Inviter field of the
     * Default TimeEntry template. The result is false only when that property exists and is false;
     * a missing template, field or property all give true. createNew uses this to decide whether
     * the inviter is added to the new entry's Users.
     */
    public static boolean addAutomaticlyInviterToUsers(Application application){
        boolean ret = true;
        
        // den Markerwert herauslesen.
        DocumentTemplate template = application.getTemplate("Default", "TimeEntry");
        if(template != null && template.getField("Inviter") != null){
            DocumentField inviter = template.getField("Inviter");
            if(inviter != null && inviter.getProperty("AddAutomaticlyInviterToUsers")!=null){
                if(!inviter.getProperty("AddAutomaticlyInviterToUsers").booleanValue()){
                    // Existiert unmarkierter Eintrag.
                    ret = false;
                }
            }
        }
        
        return ret;
    }
}
